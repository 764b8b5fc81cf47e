/*
 * JUnit tests that start the version5 Processing sketch once, stop its draw loop and then drive
 * frames with redraw and pointer moves with hover. They check that the sketch loads a MIDI file
 * into four stacked graphs, scrolls and draws them, plays the note under the pointer on the
 * topmost graph only, and stops notes on destroy. The sketch is static state shared by all tests,
 * so one test's pointer, receiver or destroy call stays in effect for later ones. Two further
 * tests parse a small generated MIDI file, built by testMusic and checked as text through
 * describe.
 */
import static javax.sound.midi.ShortMessage.NOTE_OFF;
import static javax.sound.midi.ShortMessage.NOTE_ON;
import static javax.sound.midi.ShortMessage.PROGRAM_CHANGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

public class version5Test {
	/**
	 * Created once in start; testMusic also needs it as the enclosing instance of the inner Music
	 * class.
	 */
	static version5 sketch;

	@BeforeClass
	public static void start() throws Exception {
		sketch = new version5();
		PApplet.runSketch( new String[]{ "--bgcolor=#F0F0F0", "version5" }, sketch );
		// Waits at most 300 × 100 ms, 30 s, for the third frame, so setup has run before any test
		// reads the graphs.
		for ( int i = 0; i < 300 && sketch.frameCount < 3; i++ ) {
			Thread.sleep( 100 );
		}
		// The tests drive frames and mouse moves themselves.
		sketch.noLoop();
		Thread.sleep( 200 );
	}

	@Test
	public void startLoadsTheFileIntoFourGraphs() {
		// The first loaded set is the very object graphNoteSets[0] holds, not a copy.
		assertEquals( 32, sketch.noteSets[0].notes.size() );
		assertSame( sketch.noteSets[0], sketch.graphNoteSets[0] );
		// Heights fall by 125 per graph, from 500 at index 0 to 125 at index 3.
		int[] heights = { 500, 375, 250, 125 };
		for ( int i = 0; i < 4; i++ ) {
			version5.Graph graph = sketch.graphs[i];
			assertEquals( heights[i], graph.height );
			assertNotNull( graph.receiver );
			assertEquals( 32, graph.notes.length );
			for ( int j = 0; j < graph.notes.length; j++ ) {
				// Programs run 97 to 100, one per graph; graphs above index 0 hold their own Note
				// objects.
				assertEquals( 97 + i, graph.notes[j].programNumber );
				if ( i > 0 ) {
					assertNotSame( sketch.noteSets[0].notes.get( j ), graph.notes[j] );
				}
			}
		}
	}

	@Test
	public void framesScrollTheGraphsAndDrawTheBars() throws Exception {
		// Keeps the pointer outside the window while these frames draw.
		sketch.mouseY = -1;
		version5.Graph top = sketch.graphs[3];
		version5.Note note = top.notes[1];
		// 600 ms wide at 20 ms a pixel; pitch 69 is the fifth step up from 65, at 125 / 12 px a step.
		assertEquals( 30, top.getNoteWidth( note ) );
		assertEquals( 50, top.getNoteHeight( note ) );
		// A graph of one pitch draws it one step, its whole height, tall.
		assertEquals( 100, sketch.new Graph( new version5.Note[]{ note }, 100, 0, 0 ).getNoteHeight( note ) );
		int offset = top.offsetX;
		for ( int k = 0; k < 4; k++ ) {
			int frame = sketch.frameCount;
			sketch.redraw();
			// redraw only asks for a frame, so polling frameCount waits until it has been drawn.
			while ( sketch.frameCount == frame ) {
				Thread.sleep( 10 );
			}
			// Offsets grow one pixel per even frame number, so four frames move every graph by two
			// pixels together.
			if ( frame % 2 == 0 ) {
				offset++;
			}
			for ( int i = 0; i < 4; i++ ) {
				assertEquals( offset, sketch.graphs[i].offsetX );
			}
			if ( frame % 2 == 1 ) {
				int x = top.getNoteX( note, 0 );
				// Unscrolled, the note starts at x 30, 600 ms at 20 ms a pixel, so scrolling
				// shifts it left by offset.
				assertEquals( 30 - offset, x );
				// The topmost graph's bar covers the lower graphs' taller bars of the same notes.
				assertEquals( top.normalColor, sketch.get( x, 40 ) );
				assertEquals( top.normalColor, sketch.get( x + 29, 49 ) );
				assertEquals( sketch.graphs[2].normalColor, sketch.get( x - 1, 40 ) );
				assertEquals( sketch.graphs[2].normalColor, sketch.get( x + 15, 51 ) );
			}
		}
	}

	@Test
	public void hoverPlaysTheNoteOnTheTopmostGraphOnly() {
		hover( -1, -1 );
		version5.Graph top = sketch.graphs[3];
		final List<String> sent = new ArrayList<String>();
		// Records each message as "command:data1" so the sent sequence can be compared as text.
		top.receiver = new Receiver() {
			public void send( MidiMessage message, long timeStamp ) {
				ShortMessage shortMessage = (ShortMessage) message;
				sent.add( shortMessage.getCommand() + ":" + shortMessage.getData1() );
			}

			public void close() {
			}
		};
		version5.Note first = top.notes[1], second = top.notes[2];
		hover( top.getNoteX( first, 0 ) + 1, 1 );
		assertSame( first, top.currentNote );
		assertTrue( first.isPlaying() );
		for ( int i = 0; i < 3; i++ ) {
			assertNull( sketch.graphs[i].currentNote );
		}
		// Moving within the same bar sends nothing; the expected list has only one note-on for 69.
		hover( top.getNoteX( first, 0 ) + 2, 2 );
		// Leaving the first bar for the second sends note-off 69, then a fresh program change and
		// note-on 72.
		hover( top.getNoteX( second, 0 ) + 1, 1 );
		assertFalse( first.isPlaying() );
		assertTrue( second.isPlaying() );
		hover( -1, -1 );
		assertFalse( second.isPlaying() );
		assertNull( top.currentNote );
		// program change 192, note-on 144, note-off 128
		assertEquals( "[192:100, 144:69, 128:69, 192:100, 144:72, 128:72]", sent.toString() );
	}

	@Test
	public void destroyStopsEveryNote() {
		version5.Graph top = sketch.graphs[3];
		hover( top.getNoteX( top.notes[3], 0 ) + 1, 1 );
		assertTrue( top.notes[3].isPlaying() );
		sketch.destroy();
		// Checks both the loaded sets and the graphs' sets.
		for ( version5.NoteSet[] sets : new version5.NoteSet[][]{ sketch.noteSets, sketch.graphNoteSets } ) {
			for ( version5.NoteSet set : sets ) {
				for ( version5.Note note : set.getNotes() ) {
					assertFalse( note.isPlaying() );
				}
			}
		}
	}

	@Test
	public void detectHitsOnlyVisibleBarsUnderThePoint() {
		version5.Graph top = sketch.graphs[3];
		version5.Note note = top.notes[1];
		int x = top.getNoteX( note, 0 );
		assertSame( note, top.detect( x + 1, 1 ) );
		// One pixel below the bar's height is a miss even at the same x.
		assertNull( top.detect( x + 1, top.getNoteHeight( note ) + 1 ) );
		version5.Note last = top.notes[top.notes.length - 1];
		assertTrue( top.getNoteX( last, 0 ) > sketch.width );
		// The last bar starts past the window's right edge, so a point on it still finds nothing.
		assertNull( top.detect( top.getNoteX( last, 0 ) + 1, 1 ) );
	}

	@Test
	public void parseEndsDropsAndJoinsNotes() throws Exception {
		// At 1 ms a tick: 60 ends at 100 where 62 starts on its channel; 70 ends at the note-off
		// at 150 though it names 71; 64 is dropped since 66 starts at the same tick; 66 again at
		// 400 joins the first 66, running to 500; a velocity-0 note-on ends 50 at 300.
		assertEquals( "[0/0 p0 n60 0-100, 0/1 p0 n70 50-150, 0/0 p0 n62 100-300, 0/0 p5 n66 300-500, "
				+ "0/0 p5 n67 500-1000, 1/0 p9 n48 0-100, 1/0 p9 n50 200-300, 1/0 p9 n52 400-500]", describe( testMusic().parse() ) );
	}

	@Test
	public void sortIntoNoteSetsGroupsByTrackAndChannel() throws Exception {
		version5.Music music = testMusic();
		version5.NoteSet[] sets = music.sortIntoNoteSets( music.parse() );
		List<String> described = new ArrayList<String>();
		for ( version5.NoteSet set : sets ) {
			String notes = "";
			for ( version5.Note note : set.getNotes() ) {
				notes += " " + note.noteNumber;
			}
			described.add( set.track + "/" + set.channel + ":" + notes );
		}
		// Sets come in track-then-channel order, each keeping its notes in time order.
		assertEquals( "[0/0: 60 62 66 67, 0/1: 70, 1/0: 48 50 52]", described.toString() );
	}

	/**
	 * Calls mouseMoved directly since the loop is stopped; (-1, -1) puts the pointer outside the
	 * window.
	 */
	static void hover( int x, int y ) {
		sketch.mouseX = x;
		sketch.mouseY = y;
		sketch.mouseMoved();
	}

	/**
	 * Two tracks at 500 ticks a beat and the default 120 beats a minute, so a tick is 1 ms.
	 */
	static version5.Music testMusic() throws Exception {
		int[][] events = {
				// track, tick, command, channel, data1, and velocity where it is not 64
				{ 0, 0, NOTE_ON, 0, 60 }, { 0, 50, NOTE_ON, 1, 70 }, { 0, 100, NOTE_ON, 0, 62 },
				{ 0, 150, NOTE_OFF, 1, 71 }, { 0, 200, PROGRAM_CHANGE, 0, 5 }, { 0, 300, NOTE_ON, 0, 64 },
				{ 0, 300, NOTE_ON, 0, 66 }, { 0, 400, NOTE_ON, 0, 66 }, { 0, 500, NOTE_ON, 0, 67 },
				{ 0, 1000, PROGRAM_CHANGE, 0, 9 }, { 1, 0, NOTE_ON, 0, 48 }, { 1, 100, NOTE_OFF, 0, 48 },
				{ 1, 200, NOTE_ON, 0, 50 }, { 1, 300, NOTE_ON, 0, 50, 0 }, { 1, 400, NOTE_ON, 0, 52 }, { 1, 500, NOTE_OFF, 0, 52 } };
		Sequence sequence = new Sequence( Sequence.PPQ, 500 );
		Track[] tracks = { sequence.createTrack(), sequence.createTrack() };
		for ( int[] event : events ) {
			// Five-element rows get the default velocity 64.
			tracks[event[0]].add( new MidiEvent( new ShortMessage( event[2], event[3], event[4], event.length > 5 ? event[5] : 64 ), event[1] ) );
		}
		File file = File.createTempFile( "notes", ".mid" );
		file.deleteOnExit();
		// File type 1 keeps the two tracks separate, so parse sees track numbers 0 and 1.
		MidiSystem.write( sequence, 1, file );
		return sketch.new Music( file.getAbsolutePath() );
	}

	static String describe( version5.Note[] notes ) {
		List<String> described = new ArrayList<String>();
		for ( version5.Note note : notes ) {
			// Each note reads as "track/channel pProgram nNote start-end", times in ms.
			described.add( note.track + "/" + note.channel + " p" + note.programNumber + " n" + note.noteNumber + " "
					+ note.startTime + "-" + note.endTime );
		}
		return described.toString();
	}
}
