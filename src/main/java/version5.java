/*
 * Loads a MIDI file with Java Sound, turns its note events into timed notes, and draws the first
 * track/channel group as four scrolling bar graphs, one per instrument program, that play a note
 * when the mouse is over its bar. Music.parse converts ticks to milliseconds and builds Note
 * objects, sortIntoNoteSets groups them by track and channel, and setup copies the first group so
 * each graph owns separate Note objects. Each frame draw fades the window, paints every graph
 * shifted by its offsetX, and reruns the hover test from the topmost graph down. A Note remembers
 * the Receiver it was started on so stop can send the matching note-off, and destroy stops the
 * notes and closes each graph's synthesizer.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

import processing.core.PApplet;

public class version5 extends PApplet {
	/**
	 * All track/channel groups from the file; only the first is shown, but destroy still stops
	 * notes in every group.
	 */
	NoteSet[] noteSets;
	Graph[] graphs = new Graph[4];
	/**
	 * Note sets behind the four graphs; index 0 is noteSets[0] itself, the others are copies of
	 * it, and destroy pairs each index with the graph at the same index.
	 */
	NoteSet[] graphNoteSets = new NoteSet[4];

	public void setup() {
		size( 500, 500 );
		smooth();
		strokeCap( SQUARE );
		
		try {
			Music music = new Music( "veni-creator-spiritus.mid" );
			noteSets = music.sortIntoNoteSets( music.parse() ); 
			
			// Shares the Note objects of noteSets[0], so the program set next changes those notes
			// too.
			graphNoteSets[0] = noteSets[0];
			graphNoteSets[0].setProgramNumber( 97 );
			
			// A copy gets new Note objects, so each graph keeps its own playing state and program;
			// the copy starts at 97 and is then overwritten.
			graphNoteSets[1] = new NoteSet( graphNoteSets[0] );
			graphNoteSets[1].setProgramNumber( 98 );
			
			graphNoteSets[2] = new NoteSet( graphNoteSets[0] );
			graphNoteSets[2].setProgramNumber( 99 );
			
			graphNoteSets[3] = new NoteSet( graphNoteSets[0] );
			graphNoteSets[3].setProgramNumber( 100 );
			
			// Bars all hang from y = 0 with pixel heights scaled to the full, three-quarter, half
			// and quarter window height, so each later, shorter graph is drawn over the earlier
			// ones.
			graphs[0] = new Graph( graphNoteSets[0].getNotes(), height, color( 255, 242, 0 ), color( 255 ) );
			graphs[1] = new Graph( graphNoteSets[1].getNotes(), height * 3 / 4, color( 247, 148, 29 ), color( 255 ) );
			graphs[2] = new Graph( graphNoteSets[2].getNotes(), height / 2, color( 242, 101, 34 ), color( 255 ) );
			graphs[3] = new Graph( graphNoteSets[3].getNotes(), height / 4, color( 237, 48, 36 ), color( 255 ) );
		}
		catch ( Exception e ) {
			// Any failure while loading, parsing or opening MIDI devices is only printed, and
			// graphs not yet built stay null.
			println( e.getMessage() );
		}
	}

	int speed = 1;

	public void draw() {
		noStroke();
		// A black rect at alpha 10 dims, rather than clears, the last frame, so moving bars leave
		// fading trails.
		fill( 0, 10 );
		rect( 0, 0, width, height );

		for ( int i = 0; i < graphs.length; i++ ) {
			graphs[i].draw();
			
			// Scrolls one pixel every second frame; at 20 ms per pixel and Processing's default 60
			// frames per second that is 600 ms of music per second.
			if ( frameCount % 2 == 0 ) {
				graphs[i].offsetX += 1;
			}
		}
		
		// Running the hover test every frame starts and stops notes as bars scroll under a mouse
		// that is not moving.
		mouseMoved();
	}
	
	public void mouseMoved() {
		// only the topmost graph with a note under the mouse plays it
		boolean found = false;
		// Walks from the last-drawn graph down; once one holds a note, the rest get false, which
		// stops whatever they were playing.
		for ( int i = graphs.length-1; i >= 0; i-- ) {
			graphs[i].mouseMoved( mouseX, mouseY, !found );
			if ( graphs[i].currentNote != null ) found = true;
		}
	}
	
	public void destroy() {
		for ( int i = 0; i < noteSets.length; i++ ) {
			noteSets[i].stopAll();
		}
		// graphNoteSets[0] is the same object as noteSets[0]; its second stopAll sends nothing
		// because stop clears each note's receiver.
		for ( int i = 0; i < graphNoteSets.length; i++ ) {
			graphNoteSets[i].stopAll();
			graphs[i].synthesizer.close();
		}
	}

	/**
	 * Draws one note array as bars whose x comes from start time and offsetX and whose height
	 * grows with pitch, and plays the hovered note on a synthesizer it opens for itself. Inside
	 * it, height is the graph's own field, while width is the sketch window's.
	 */
	class Graph {
		Note[] notes;
		int height;
		int normalColor, selectedColor;
		/**
		 * 1 hangs bars down from offsetY; -1 starts them at height plus offsetY and grows them
		 * upward.
		 */
		int verticalOrientation = 1;
		int offsetY = 0;
		int minNoteNumber;
		int maxNoteNumber;
		Synthesizer synthesizer;
		Receiver receiver;

		Graph( Note[] notes, int height, int normalColor, int selectedColor ) {
			this.notes = notes;
			this.height = height;
			this.normalColor = normalColor;
			this.selectedColor = selectedColor;

			prepare();
		}

		public void prepare() {
			// Needs at least one note; the range found here scales every bar height.
			minNoteNumber = notes[0].noteNumber;
			maxNoteNumber = notes[0].noteNumber;

			for ( int i = 1; i < notes.length; i++ ) {
				if ( notes[i].noteNumber < minNoteNumber ) {
					minNoteNumber = notes[i].noteNumber;
				}
				if ( notes[i].noteNumber > maxNoteNumber ) {
					maxNoteNumber = notes[i].noteNumber;
				}
			}
			
			// The null check lets prepare run again after notes change, refreshing the pitch range
			// without opening a second synthesizer.
			if ( synthesizer == null ) {
				try {
					synthesizer = MidiSystem.getSynthesizer();
					synthesizer.open();
					receiver = synthesizer.getReceiver();
				}
				catch( MidiUnavailableException e ) {
					println( e.getMessage() );
				}
			}
		}

		public int getTimeOffsetX( long time ) {
			// 20 ms of music per pixel, truncated: a 1000 ms offset is 50 px, and anything under
			// 20 ms is 0 px.
			return (int) ( time / 20 );
		}

		public int getNoteWidth( Note note ) {
			return getTimeOffsetX( note.duration() );
		}

		public int getNoteHeight( Note note ) {
			// Integer division gives whole pixels per semitone. For example, with a height of 500
			// and a range of 20, each step is 25 px, and the lowest note is 25 px tall. A graph of
			// one pitch counts as a range of 1. With verticalOrientation of -1 the height is
			// negative and the bar extends upward from y.
			return ( note.noteNumber - minNoteNumber + 1 ) * ( height / max( 1, maxNoteNumber - minNoteNumber ) ) * verticalOrientation;
		}

		public int getNoteX( Note note, int baseX ) {
			// Raising offsetX moves every bar left; a note starting at 2000 ms with offsetX 30
			// sits at x = 70.
			return baseX + getTimeOffsetX( note.startTime ) - offsetX;
		}

		public void drawNote( Note note, int x, int y ) {
			// Compared by identity, which is why each graph needs its own Note objects.
			if ( currentNote == note ) {
				fill( selectedColor );
			}
			else {
				fill( normalColor );
			}
			noStroke();
			rect( x, y, getNoteWidth( note ), getNoteHeight( note ) );
		}

		public void draw() {
			// Same baseline as detect; the two must agree or hovering would miss the drawn bars.
			int y = ( verticalOrientation == 1 ? 0 : height ) + offsetY;
			for ( int i = 0; i < notes.length; i++ ) {
				Note note = notes[i];
				int x = getNoteX( note, 0 );
				// Skips bars wholly left or right of the window.
				if ( x > width || x + getNoteWidth( note ) < 0 ) {
					continue;
				}
				drawNote( note, x, y );
			}
		}
		
		int offsetX = 0;
		
		Note currentNote;
		
		/**
		 * Returns the first note in array order whose bar contains the point, edges included; bars
		 * off screen are skipped just as in draw.
		 */
		public Note detect( int px, int py ) {
			int y = ( verticalOrientation == 1 ? 0 : height ) + offsetY;
			for ( int i = 0; i < notes.length; i++ ) {
				Note note = notes[i];
				
				int x = getNoteX( note, 0 );
				
				if ( x > width || x + getNoteWidth( note ) < 0 ) {
					continue;
				}
				
				// The y test follows the sign of getNoteHeight: downward bars span y to y + h,
				// upward bars y + h to y.
				if ( ( px >= x && px <= x + getNoteWidth( note ) ) && ( 
						verticalOrientation == 1 && py >= y && py <= y + getNoteHeight( note )
						||
						verticalOrientation == -1 && py <= y && py >= y + getNoteHeight( note )
						)
				) {
					return note;
				}
			}
			return null;
		}
		
		/**
		 * detected says whether this graph may take the mouse; false, or no bar under the point,
		 * stops the current note and clears it.
		 */
		public void mouseMoved( int x, int y, boolean detected ) {
			Note detectedNote = null;
			if ( detected && ( detectedNote = detect( x, y ) ) != null ) {
				// Moving straight from one bar to another sends the old note's note-off before the
				// new note-on.
				if ( currentNote != detectedNote && currentNote != null ) {
					currentNote.stop();
				}
				// With no synthesizer there is no receiver, and the note is only shown.
				if ( detectedNote != currentNote && receiver != null ) {
					detectedNote.play( receiver );
					print( "note played - " );
					detectedNote.printOut();
				}
				// Staying on the same bar leaves currentNote unchanged, so the note-on is not
				// resent.
				currentNote = detectedNote;
			}
			else {
				if ( currentNote != null ) {
					currentNote.stop();
				}
				currentNote = null;
			}
		}
		
		public int getTotalWidth() {
			// Sums bar widths only; gaps between notes and offsetX are not counted.
			int w = 0;
			for ( int i = 0; i < notes.length; i++ ) {
				w += getNoteWidth( notes[i] );
			}
			return w;
		}
	}

	/**
	 * Holds the sequence read from a sketch data file and a sequencer opened on it; parse and
	 * sortIntoNoteSets build grouped notes without using the sequencer.
	 */
	class Music {
		Sequence sequence;
		Sequencer sequencer;

		Music( String fileName ) throws MalformedURLException, IOException, MidiUnavailableException, InvalidMidiDataException {
			byte[] midiBytes = loadBytes( fileName );
			sequence = MidiSystem.getSequence( new ByteArrayInputStream( midiBytes ) );
			println( sequence.getTracks().length );
			sequencer = MidiSystem.getSequencer();
			sequencer.open();
			sequencer.setSequence( sequence );
		}

		public void play() {
			sequencer.start();
		}

		public Note[] parse() {
			// One average rate for the whole file: for a 60,000,000 microsecond sequence of 48,000
			// ticks each tick is 1.25 ms, so tick 960 becomes 1200 ms. Tempo changes are averaged
			// rather than followed.
			float microsecondsPerTick = (float) sequence.getMicrosecondLength() / sequence.getTickLength();
			float millisecondsPerTick = microsecondsPerTick / 1000;

			ArrayList noteList = new ArrayList();

			// Channel to last program change seen; shared across tracks and filled in track order,
			// so a change on a later track does not reach notes already read from earlier ones.
			// Channels with no change use program 0.
			HashMap programs = new HashMap();

			Track tracks[] = sequence.getTracks();
			for ( int trackIndex = 0; trackIndex < tracks.length; trackIndex++ ) {
				for ( int eventIndex = 0; eventIndex < tracks[trackIndex].size(); eventIndex++ ) {
					MidiEvent midiEvent = tracks[trackIndex].get( eventIndex );
					if ( midiEvent.getMessage() instanceof ShortMessage ) {
						ShortMessage shortMessage = (ShortMessage) midiEvent.getMessage();

						if ( shortMessage.getCommand() == ShortMessage.NOTE_ON && shortMessage.getData2() > 0 ) {
							// A note-on first closes the latest note on the same track and channel
							// at this tick if it still sounds, so each track/channel pair sounds one
							// note at a time. A note that has already ended keeps its end.
							Note lastNote = getLastNote( noteList, trackIndex, shortMessage.getChannel() );
							if ( lastNote != null && lastNote.endTime > (long) ( midiEvent.getTick() * millisecondsPerTick ) ) {
								lastNote.endTime = (long) ( midiEvent.getTick() * millisecondsPerTick );
							}

							int noteNumber = shortMessage.getData1();
							int velocity = shortMessage.getData2();
							int programNumber;
							if ( programs.containsKey( shortMessage.getChannel() ) ) {
								programNumber = (Integer) programs.get( shortMessage.getChannel() );
							}
							else {
								programNumber = 0;
							}
							long startTime = (long) ( midiEvent.getTick() * millisecondsPerTick );
							// a new note lasts until the end of its track unless a later event ends it
							long endTime = (long) ( tracks[trackIndex].ticks() * millisecondsPerTick );
							noteList.add( new Note( trackIndex, shortMessage.getChannel(), programNumber, noteNumber, velocity, startTime, endTime ) );

						}
						else if ( shortMessage.getCommand() == ShortMessage.NOTE_OFF || shortMessage.getCommand() == ShortMessage.NOTE_ON ) {
							// A note-off, or a note-on with velocity 0, ends the latest note on this
							// track and channel whatever its pitch.
							endLastNote( noteList, trackIndex, shortMessage.getChannel(), (long) ( midiEvent.getTick() * millisecondsPerTick ) );
						}
						else if ( shortMessage.getCommand() == ShortMessage.PROGRAM_CHANGE ) {
							programs.put( shortMessage.getChannel(), shortMessage.getData1() );
						}
					}
				}
			}

			// Drops notes cut to zero length, as when a note-on or note-off lands on the tick
			// where the latest note began.
			removeEmptyNotes( noteList );

			// Runs after removal so a zero-length note cannot sit between two same-pitch parts
			// that would otherwise join.
			joinContiguousNotes( noteList );

			Note[] notes = new Note[noteList.size()];
			for ( int i = 0; i < noteList.size(); i++ ) {
				notes[i] = (Note) noteList.get( i );
			}
			return notes;
		}

		public Note getLastNote( ArrayList notes, int trackIndex, int channelIndex ) {
			// Searches backward, so the most recently added note of that track and channel wins,
			// whatever its pitch.
			for ( int i = notes.size() - 1; i >= 0; i-- ) {
				Note note = (Note) notes.get( i );
				if ( note.track == trackIndex && note.channel == channelIndex ) {
					return note;
				}
			}
			return null;
		}

		public void endLastNote( ArrayList notes, int trackIndex, int channelIndex, long endTime ) {
			Note note = getLastNote( notes, trackIndex, channelIndex );
			if ( note != null ) {
				note.endTime = endTime;
			}
		}

		public void removeEmptyNotes( ArrayList list ) {
			// The index only advances when nothing was removed, so the entry that shifted into
			// place is checked too.
			for ( int i = 0; i < list.size(); ) {
				if ( ( (Note) list.get( i ) ).duration() == 0 ) {
					list.remove( i );
				}
				else {
					i++;
				}
			}
		}

		public void joinContiguousNotes( ArrayList list ) {
			// Only neighbours in list order are joined, and after a join i stays put so chains
			// merge: 0-500, 500-800 and 800-900 at one pitch become one note 0-900.
			for ( int i = 1; i < list.size(); ) {
				Note prev = (Note) list.get( i - 1 );
				Note next = (Note) list.get( i );
				if ( prev.endTime == next.startTime && prev.channel == next.channel && prev.noteNumber == next.noteNumber && prev.track == next.track ) {
					prev.endTime = next.endTime;
					list.remove( i );
				}
				else {
					i++;
				}
			}
		}

		/**
		 * Groups by track and channel in order of first appearance, keeping each group's notes in
		 * list order; each note is checked against every existing group.
		 */
		public NoteSet[] sortIntoNoteSets( Note[] notes ) {
			ArrayList list = new ArrayList();

			for ( int i = 0; i < notes.length; i++ ) {
				boolean inserted = false;
				for ( int j = 0; !inserted && j < list.size(); j++ ) {
					NoteSet ns = (NoteSet) list.get( j );
					if ( ns.track == notes[i].track && ns.channel == notes[i].channel ) {
						ns.notes.add( notes[i] );
						inserted = true;
					}
				}
				if ( !inserted ) {
					NoteSet ns = new NoteSet( notes[i].track, notes[i].channel );
					ns.notes.add( notes[i] );
					list.add( ns );
				}
			}

			NoteSet[] sets = new NoteSet[list.size()];
			for ( int i = 0; i < list.size(); i++ ) {
				sets[i] = (NoteSet) list.get( i );
			}

			return sets;
		}
	}

	/**
	 * A pitch with start and end in milliseconds; receiver is non-null only between play and stop,
	 * naming where the note-off must go.
	 */
	class Note {
		int track, channel, programNumber, noteNumber, velocity;
		long startTime, endTime;
		Receiver receiver;

		Note( int track, int channel, int programNumber, int noteNumber, int velocity, long start, long end ) {
			this.track = track;
			this.channel = channel;
			this.programNumber = programNumber;
			this.noteNumber = noteNumber;
			this.velocity = velocity;
			this.startTime = start;
			this.endTime = end;
		}
		
		/**
		 * Copies everything but receiver, so a copy starts silent.
		 */
		Note( Note note ) {
			this.track = note.track;
			this.channel = note.channel;
			this.programNumber = note.programNumber;
			this.noteNumber = note.noteNumber;
			this.velocity = note.velocity;
			this.startTime = note.startTime;
			this.endTime = note.endTime;
		}
		
		public void play( Receiver r ) {
			try {
				ShortMessage message = new ShortMessage();
				// The program change goes first so the note-on sounds with this note's instrument;
				// timestamp -1 asks the receiver to act at once.
				message.setMessage( ShortMessage.PROGRAM_CHANGE, channel, programNumber, 0 );
				r.send( message, -1 );
				message.setMessage( ShortMessage.NOTE_ON, channel, noteNumber, velocity );
				r.send( message, -1 );
				receiver = r;
			}
			catch ( InvalidMidiDataException e ) {
				println( e.getMessage() );
			}
		}
		
		public void stop() {
			if ( receiver != null ) {
				try {
					ShortMessage message = new ShortMessage();
					// The note-off reuses the note's velocity as release velocity.
					message.setMessage( ShortMessage.NOTE_OFF, channel, noteNumber, velocity );
					receiver.send( message, -1 );
				}
				catch ( InvalidMidiDataException e ) {
					println( e.getMessage() );
				}
				// Clearing receiver makes a second stop send nothing.
				receiver = null;
			}
		}
		
		public boolean isPlaying() {
			if ( receiver != null ) return true;
			return false;
		}

		public long duration() {
			return endTime - startTime;
		}

		public boolean containsTime( long time ) {
			// Both ends are inclusive.
			if ( startTime <= time && endTime >= time ) {
				return true;
			}
			return false;
		}

		public void printOut() {
			print( "track: " );
			print( track );
			print( "; channel: " );
			print( channel );
			print( "; programNumber: " );
			print( programNumber );
			print( "; noteNumber: " );
			print( noteNumber );
			print( "; velocity: " );
			print( velocity );
			print( "; startTime: " );
			print( startTime );
			print( "; endTime: " );
			print( endTime );
			print( "; duration: " );
			println( duration() );
		}
	}
	
	/**
	 * Notes of one track and channel, edited in bulk through the helpers below.
	 */
	class NoteSet {
		int track;
		int channel;
		ArrayList notes = new ArrayList();
		
		NoteSet( int track, int channel ) {
			this.track = track;
			this.channel = channel;
		}
		
		NoteSet( NoteSet noteSet ) {
			this.track = noteSet.track;
			this.channel = noteSet.channel;
			
			for ( int i = 0; i < noteSet.notes.size(); i++ ) {
				Note note = (Note) noteSet.notes.get( i );
				this.notes.add( new Note( note ) );
			}
		}
		
		public Note[] getNotes() {
			// A fresh array holding the same Note objects, so changes made through it change this
			// set's notes.
			Note[] listNotes = new Note[notes.size()];
			for ( int i = 0; i < notes.size(); i++ ) {
				listNotes[i] = (Note) notes.get( i );
			}
			return listNotes;
		}
		
		public void incrementVelocity( int velocity ) {
			for ( int i = 0; i < notes.size(); i++ ) {
				Note note = (Note) notes.get( i );
				note.velocity += velocity;
			}
		}
		
		public void incrementNoteNumber( int noteNumber ) {
			Note[] notes = getNotes();
			for ( int i = 0; i < notes.length; i++ ) {
				notes[i].noteNumber += noteNumber;
			}
		}
		
		public void stopAll() {
			Note[] notes = getNotes();
			for ( int i = 0; i < notes.length; i++ ) {
				notes[i].stop();
			}
		}
		
		public void incrementProgramNumber( int programNumberIncrement ) {
			Note[] notes = getNotes();
			for ( int i = 0; i < notes.length; i++ ) {
				notes[i].programNumber += programNumberIncrement;
				// Wraps once by 128: program 120 with increment 10 gives 130, then 2.
				if ( notes[i].programNumber < 0 ) {
					notes[i].programNumber += 128;
				}
				else if ( notes[i].programNumber > 127 ) {
					notes[i].programNumber -= 128;
				}
			}
		}
		
		public void setProgramNumber( int programNumber ) {
			Note[] notes = getNotes();
			for ( int i = 0; i < notes.length; i++ ) {
				notes[i].programNumber = programNumber;
			}
		}
	}
	
	public static void main( String args[] ) {
		// Starts the sketch by class name, with the given window background colour.
		PApplet.main( new String[]{ "--bgcolor=#F0F0F0", "version5" } );
	}
}
