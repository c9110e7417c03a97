import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class TextAudio
{
	public static final int[] fontAtlas = { 0, 3 };
	
	private static char[] glyphs; // unicode names for font characters
	public static byte spaceWidth; // advance of a space / line break
	public static int height; // line height
	private static int charCount; // regular char count
	private static int ligCount; // ligature char count
	// regular chars
	private static byte[] advance; // char widths
	private static byte[] charHeights; // char heights
	private static byte[] imageX; // x positions in the font image
	private static byte[] imageY; // y positions in the font image
	private static byte[] yOffsets; // y offsets from the baseline
	private static short[] ligIndices; // indices for ligatures
	// ligatures
	private static byte[] ligChars; // source chars of ligatures
	private static byte[] ligXOffsets; // x offsets of source chars
	private static byte[] ligYOffsets; // y offsets of source chars
	
	private static FrameDecoder fontImages;
	private static int baseOffset; // baseline offset
	private static int spacing; // space between chars
	
	// scrolling text state
	private static long scrollElapsed;
	private static int scrollTextId;
	private static short scrollTextIdx;
	private static short scrollTextRate;
	private static boolean scrollTextRunning;
	
	// messages with dynamic slots
	public static byte[][] pages;
	public static byte[][] pageContentCache;
	private static short[] pageMessageIds;
	private static byte[][] definedStrings;
	private static int pgCount;
	private static byte[][] messages;
	public static byte language;
	// [0..12] loaded language per pack, [13..25] first message id, [26..38] message count
	private static short[] packTable;
	// cached line charts
	private static short[][] lineCharts;
	private static byte placementPtr;
	private static int lineGap; // gap between lines
	public static byte[][] chapters;
	public static int[] batchRequests;
	public static int[] packRequests;
	public static boolean hasPacks;
	
	// save state
	public static boolean saveError;
	public static byte saveState;
	
	// audio state
	private static int[] trackPriority;
	private static byte volume;
	private static long lastTriggerTime;
	private static boolean priorityTracksEnabled;
	private static boolean otherTracksEnabled;
	private static boolean paused;
	public static boolean threadRunning;
	private static boolean locked;
	private static boolean loadingTrack;
	private static int currentTrack;
	private static Player player;
	private static InputStream trackStream;
	private static boolean looping;
	public static int repeatCount;
	private static int pendingTrack;
	private static int pendingRepeats;
	public static Thread audioThread;
	private static PlayerTask audioThreadRunnable;
	private static boolean audioIdle;
	private static boolean audioPauseRequested;
	private static boolean taskRunning;
	public static int queuedTrack;
	public static int queuedRepeats;
	public static int stopTrack;
	public static int endTrack;
	
	// info URL
	public static boolean urlOpened;
	private static boolean hasInfoUrl;
	public static String pendingUrl;
	public static String infoUrl;
	
	
	public static void initGlyphs()
	{
		loadGlyphList();
	}
	
	
	// loads font metrics and font image
	public static void loadFont(int id)
	{
		// The font is loaded only once; later calls with another id do nothing while fontImages is
		// set.
		if( fontImages != null )
		{
			return;
		} // end if
		ResourceArchive.acquire("fn", 3, fontAtlas);
		
		// Each font takes two entries after the glyph list in entry 0: metrics at 1 + 2 * id and
		// the image right after.
		int entry = 1 + ( id << 1 );
		byte[] raw = ResourceArchive.read(entry);
		int offset = 3;
		byte first = raw[ 0 ];
		byte second = raw[ 1 ];
		spaceWidth = raw[ 2 ];
		boolean extended = false;
		// "FAC" signature marks the header variant that also stores a ligature count
		if( ( first == 'F' ) && ( second == 'A' ) && ( spaceWidth == 'C' ) )
		{
			extended = true;
			first = raw[ 3 ];
			second = raw[ 4 ];
			spaceWidth = raw[ 5 ];
			offset = 6;
		} // end if
		baseOffset = second;
		height = first;
		charCount = ByteReader.readShortBE(raw, offset);
		offset += 2;
		if( extended )
		{
			// The ligature count is read at the fixed offset 8, which matches the extended header
			// only.
			ligCount = ByteReader.readShortBE(raw, 8);
			offset += 2;
		} // end if
		
		// Metric arrays are sized by the glyph list, so loadGlyphList must run before loadFont and
		// every char code must be below its length.
		int glyphCount = glyphs.length;
		advance = new byte[ glyphCount ];
		charHeights = new byte[ glyphCount ];
		imageY = new byte[ glyphCount ];
		yOffsets = new byte[ glyphCount ];
		imageX = new byte[ glyphCount ];
		ligIndices = new short[ glyphCount ];
		spacing = 1;
		
		// Each ligature has two source chars, so its arrays take two entries per ligature.
		if( ligCount > 0 )
		{
			ligChars = new byte[ ligCount * 2 ];
			ligXOffsets = new byte[ ligCount * 2 ];
			ligYOffsets = new byte[ ligCount * 2 ];
		} // end if
		
		short ligPos = 0;
		// iterate for character frames
		for( int i = 0; i < charCount; i++ )
		{
			// read char code
			int code = raw[ offset++ ] & 255;
			
			// read textframe properties and increase offset
			advance[ code ] = raw[ offset++ ];
			charHeights[ code ] = raw[ offset++ ];
			imageX[ code ] = raw[ offset++ ];
			imageY[ code ] = raw[ offset++ ];
			yOffsets[ code ] = raw[ offset++ ];
			// -1 marks a plain glyph; drawGlyph draws ligature codes from their two source chars.
			ligIndices[ code ] = -1;
		} // end for i
		// iterate for ligatures
		for( int i = 0; i < ligCount; i++ )
		{
			int code = raw[ offset++ ] & 255;
			advance[ code ] = raw[ offset++ ];
			charHeights[ code ] = raw[ offset++ ];
			yOffsets[ code ] = raw[ offset++ ];
			ligIndices[ code ] = ligPos;
			for( int j = 0; j < 2; j++ )
			{
				int source = raw[ offset++ ] & 255;
				ligChars[ ligPos ] = (byte) source;
				ligXOffsets[ ligPos ] = raw[ offset++ ];
				ligYOffsets[ ligPos ] = raw[ offset++ ];
				ligPos++;
			} // end for j
		} // end for i
		// codes 0 and 1 are drawn as plain spaces
		advance[ 0 ] = spaceWidth;
		ligIndices[ 0 ] = -1;
		advance[ 1 ] = spaceWidth;
		ligIndices[ 1 ] = -1;
		
		raw = ResourceArchive.read(entry + 1);
		fontImages = new FrameDecoder();
		fontImages.decode(raw, 0, false);
		fontImages.seekFrame(0);
		ResourceArchive.release();
		System.gc();
	}
	
	
	// sets extra space between chars
	public static void setSpacing(int value)
	{
		spacing = value;
	}
	
	
	// initialize font charlist
	private static void loadGlyphList()
	{
		if( glyphs == null )
		{
			ResourceArchive.acquire("fn", 3, fontAtlas);
			byte[] data = ResourceArchive.read(0);
			int pos = 0;
			int len = ByteReader.readShortBE(data, 0);
			pos += 2;
			glyphs = new char[ len ];
			for( int i = 0; i < len; i++ )
			{
				glyphs[ i ] = (char) ByteReader.readShortBE(data, pos);
				pos += 2;
			}
			ResourceArchive.release();
		} // end if
	}
	
	
	// draws string to screen
	public static void drawString(Graphics graphics, String txt, int x, int y, int anchor)
	{
		byte[] bytes = encodeText(txt);
		drawChars(graphics, bytes, x, y, 0, bytes.length - 1, anchor);
	}
	
	
	// draws part of string to screen
	// (string parts are identified by indices)
	public static void drawChars(Graphics graphics, byte[] bytes, int x, int y,
			int startChar, int endChar, int anchor)
	{
		// Nothing is drawn when the start or end index is past the end of the text.
		if( startChar >= bytes.length )
		{
			return;
		} // end if
		if( endChar >= bytes.length )
		{
			return;
		} // end if
		
		// vertical text alignment
		if( ( anchor & Graphics.BASELINE ) != 0 )
		{
			y -= baseOffset;
		}
		else if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= height;
		}
		else if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= height >> 1;
		}
		
		// horizontal text alignment to center-right
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			x -= measureRange(bytes, startChar, endChar) >> 1;
		}
		else if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			x -= measureRange(bytes, startChar, endChar);
		}
		
		// offset for pasting char frames
		int baseY = y + baseOffset;
		
		// text clip rect
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		
		// iterate for string characters
		for( int i = startChar; i <= endChar; i++ )
		{
			// Code 255 takes no room and draws nothing, and 254 (line break) only moves x by one
			// space width; lines are split by splitLines, not here.
			int code = bytes[ i ] & 255;
			if( code == 255 )
			{
				continue;
			} // end if
			if( code != 254 )
			{
				// paste textframe
				drawGlyph(graphics, code, x, baseY);
				// increase horizontal offset
				x += ( ( code & 255 ) == 254 ) ? spaceWidth
						: ( advance[ code & 255 ] + spacing );
			}
			else
			{
				x += spaceWidth;
			} // end if
		} // end for i
		
		// restore graphics clip
		graphics.setClip(clipX, clipY, clipW, clipH);
	}
	
	
	private static void drawGlyph(Graphics graphics, int code, int x, int y)
	{
		if( ligIndices[ code ] != -1 )
		{
			// ligatures
			int offset = ligIndices[ code ];
			// x offset of first char of ligature
			int firstX;
			// x offset of second char of ligature
			byte secondX;
			
			// a negative second offset shifts the first char instead
			if( ligXOffsets[ offset + 1 ] < 0 )
			{
				firstX = -ligXOffsets[ offset + 1 ];
				secondX = 0;
			}
			else
			{
				firstX = ligXOffsets[ offset ];
				secondX = ligXOffsets[ offset + 1 ];
			} // end if
			
			// paste first char of ligature
			drawGlyph(graphics, ligChars[ offset ] & 255, x + firstX,
					y + ligYOffsets[ offset ]);
			
			offset++;
			// paste second char of ligature
			drawGlyph(graphics, ligChars[ offset ] & 255, x + secondX,
					y + ligYOffsets[ offset ]);
			return;
		} // end if
		
		// calc coord of upper-left char vertex
		int top = y - yOffsets[ code ];
		byte width = advance[ code ];
		// The char height is the height of the clip rectangle.
		byte glyphHeight = charHeights[ code ];
		int uvX = imageX[ code ] & 255;
		int uvY = imageY[ code ] & 255;
		
		// discard char frames that are outside visible screen area
		// and frames with zero width or height
		if( ( x <= GameApp.screenWidth ) && ( top <= GameApp.screenHeight )
				&& ( ( x + width ) >= 0 ) && ( ( top + glyphHeight ) >= 0 )
				&& ( width != 0 ) && ( glyphHeight != 0 ) )
		{
			// paste textframe
			graphics.setClip(x, top, width, glyphHeight);
			// The clip cuts the glyph out of the font image, which is moved so the glyph position
			// in the image lands at x, top.
			fontImages.drawFrame(graphics, x - uvX, top - uvY,
					Graphics.LEFT | Graphics.TOP);
		} // end if
	}
	
	
	// measures text width
	public static int measureWidth(byte[] bytes)
	{
		return measureRange(bytes, 0, bytes.length - 1);
	}
	
	
	// measures width for specified text part
	// (part is specified by indices of start and end)
	private static int measureRange(byte[] bytes, int startChar, int endChar)
	{
		int max = 0;
		int x = 0;
		
		if( bytes != null )
		{
			for( int i = startChar; i <= endChar; i++ )
			{
				if( bytes[ i ] == -1 )
				{
					continue;
				} // end if
				if( bytes[ i ] != -2 )
				{
					x += ( ( bytes[ i ] & 255 ) == 254 ) ? spaceWidth
							: ( advance[ bytes[ i ] & 255 ] + spacing );
				}
				else
				{
					max = ( x > max ) ? x : max;
					x = 0;
				} // end if
			} // end for i
		} // end if
		// choose longest line
		max = ( x > max ) ? x : max;
		// The trailing spacing of the last char is removed, so an empty range measures -spacing.
		return max - spacing;
	}
	
	
	// selects frame of font image
	public static void seekFontFrame(int id)
	{
		fontImages.seekFrame(id);
	}
	
	
	// finds index of specified message id among messages with dynamic slots
	public static int indexOfPage(int id)
	{
		for( int i = 0; i < pgCount; ++i )
		{
			if( pageMessageIds[ i ] == id )
			{
				return i;
			} // end if
		} // end for i
		return -1;
	}
	
	
	public static void setSlotText(int slot, String value)
	{
		definedStrings[ slot ] = encodeText(value);
		invalidatePages(slot);
	}
	
	
	public static void setSlotMessage(int slot, int source)
	{
		definedStrings[ slot ] = getPage(source);
		invalidatePages(slot);
	}
	
	
	// invalidates cached pages containing dynamic slot
	private static void invalidatePages(int slot)
	{
		for( int i = 0; i < pgCount; ++i )
		{
			if( pages[ i ] == null )
			{
				continue;
			} // end if
			// The scan stops one byte early because a 255 marker is always followed by its slot
			// number.
			for( int j = 0; j < ( pages[ i ].length - 1 ); ++j )
			{
				if( ( pages[ i ][ j ] & 255 ) != 255 )
				{
					continue;
				} // end if
				// One match is enough to drop the built page; it is rebuilt on the next getPage.
				if( pages[ i ][ j + 1 ] == slot )
				{
					pageContentCache[ i ] = null;
					break;
				} // end if
			} // end for j
		} // end for i
	}
	
	
	// builds text of specified message
	private static byte[] buildPage(int index)
	{
		byte[] page = pages[ index ];
		
		// find out length of extended textcontent
		// (255 marks a dynamic slot followed by its number)
		int textLength = page.length;
		for( int i = 0; i < page.length; i++ )
		{
			if( ( page[ i ] & 255 ) != 255 )
			{
				continue;
			} // end if
			textLength -= 2;
			i += 1;
			byte slot = page[ i ];
			
			// if specified slot is empty, fill it
			if( definedStrings[ slot ] == null )
			{
				definedStrings[ slot ] = defaultSlotText(slot);
			} // end if
			textLength += definedStrings[ slot ].length;
		} // end for i
		
		// fill buffer with message content
		int pos = 0;
		byte[] text = new byte[ textLength ];
		for( int i = 0; i < page.length; i++ )
		{
			if( ( page[ i ] & 255 ) != 255 )
			{
				text[ pos++ ] = page[ i ];
				continue;
			} // end if
			i += 1;
			for( int j = 0; j < definedStrings[ page[ i ] ].length; j++ )
			{
				text[ pos++ ] = definedStrings[ page[ i ] ][ j ];
			} // end for j
		} // end for i
		return text;
	}
	
	
	// frees built pages and slot contents
	private static void clearPages()
	{
		if( pageContentCache != null )
		{
			for( int i = 0; i < 30; ++i )
			{
				pageContentCache[ i ] = null;
			}
		} // end if
		if( definedStrings != null )
		{
			for( int i = 0; i < 27; ++i )
			{
				definedStrings[ i ] = null;
			} // end for i
		} // end if
	}
	
	
	// reads from stream byte block preceded by 2byte length
	private static byte[] readBlock(DataInputStream is)
	{
		byte[] data = null;
		try
		{
			data = new byte[ is.readShort() ];
			is.read(data);
		}
		catch( Exception e )
		{
		} // e
		return data;
	}
	
	
	// reads from stream string preceded by 2byte length of this string
	private static String readString(DataInputStream is)
	{
		String str = null;
		try
		{
			str = is.readUTF();
		}
		catch( Exception e )
		{
		} // e
		return str;
	}
	
	
	// returns cached line chart of message, rebuilding it when needed
	private static short[] getSlice(int id, int width)
	{
		int idx = findCacheSlot(id, true);
		if( ( lineCharts[ idx ] == null )
				|| ( lineCharts[ idx ][ 1 ] != width )
				|| ( lineCharts[ idx ][ 2 ] != spacing ) )
		{
			lineCharts[ idx ] = splitLines(getPage(id), width);
			lineCharts[ idx ][ 0 ] = (short) id;
		} // end if
		
		return lineCharts[ idx ];
	}
	
	
	// generates chart of lines of message content
	// in first array cell - message id,
	// in second - wrap width,
	// in third - char spacing;
	// following cells works as pairs:
	// first pair cell represent end index of line,
	// second - width of this line in pixels.
	private static short[] splitLines(byte[] txt, int xRange)
	{
		// Worst case is one line per char, two cells per line plus three header cells, for example
		// 10 chars need at most 23 cells; the result is trimmed to the used length.
		int[] indices = new int[ txt.length * 2 + 3 ];
		indices[ 0 ] = -1;
		indices[ 1 ] = xRange;
		indices[ 2 ] = spacing;
		
		int k = 3;
		int lineStart = 0; // start of current line
		int lineWidth = 0;
		int wrapIdx = 0; // last possible wrap position
		int wrapWidth = 0; // line width at last wrap position
		short h = 0;
		
		while( h < txt.length )
		{
			if( ( txt[ h ] & 255 ) == 254 ) // line break
			{
				indices[ k++ ] = h;
				indices[ k++ ] = lineWidth;
				
				lineStart = h + 1;
				lineWidth = 0;
				wrapIdx = h;
				wrapWidth = 0;
			} // end if
			else
			{
				if( txt[ h ] == 0 ) // wrap allowed at code 0
				{
					wrapIdx = h;
					wrapWidth = lineWidth;
				} // end if
				lineWidth += ( txt[ h ] & 255 ) == 254 ? spaceWidth :
					( advance[ txt[ h ] & 255 ] + spacing );
				
				// The limit allows one extra spacing because every char adds its trailing spacing,
				// which the last char on a line does not need; measureRange subtracts it the same
				// way.
				if( lineWidth > ( xRange + spacing ) && h > lineStart )
				{
					// no wrap position in this line, break before current char
					if( ( wrapIdx == 0 ) ||
							( ( k > 3 ) && ( wrapIdx == indices[ k - 2 ] ) ) )
					{
						wrapIdx = h - 1;
						wrapWidth = measureRange(txt, lineStart, h - 1);
					} // end if
					indices[ k++ ] = wrapIdx;
					indices[ k++ ] = wrapWidth;
					
					lineStart = wrapIdx + 1;
					// The chars already scanned after the break start the new line, so their width
					// is measured again instead of being reset to zero.
					lineWidth = measureRange(txt, lineStart, h);
				} // end if
			} // end if
			h = (short) ( h + 1 );
		} // end while
		
		// Closes the last line unless the text ended right after a line break; with an empty text
		// the chart has no line pairs, so drawLines draws nothing.
		if( txt.length > 0 && ( lineStart != txt.length ) )
		{
			indices[ k++ ] = txt.length - 1;
			indices[ k++ ] = lineWidth;
		} // end if
		
		short[] storage = new short[ k ];
		for( int i = 0; i < k; i++ )
		{
			storage[ i ] = (short) indices[ i ];
		} // end for i
		return storage;
	}
	
	
	// searches for cache slot containing preprocessed chart of lines
	private static int findCacheSlot(int id, boolean reserve)
	{
		int freeSlot = -1;
		
		for( int i = 0; i < 5; i++ )
		{
			if( lineCharts[ i ] == null )
			{
				if( reserve && ( freeSlot < 0 ) )
				{
					freeSlot = i;
				} // end if
			}
			else if( lineCharts[ i ][ 0 ] == id )
			{
				return i;
			} // end if
		} // end for i
		
		// A free cell is used before evicting; with all 5 cells taken the cell at placementPtr is
		// dropped and placementPtr moves on, so cells are reused in turn.
		if( freeSlot >= 0 )
		{
			return freeSlot;
		} // end if
		
		// With reserve false a miss returns -1, which evictSlot ignores.
		if( reserve )
		{
			byte index = placementPtr;
			evictSlot(placementPtr);
			return index;
		} // end if
		return -1;
	}
	
	
	// deletes specified cache slot of line charts
	private static void evictSlot(int index)
	{
		if( index < 0 )
		{
			return;
		} // end if
		if( index >= 5 )
		{
			return;
		} // end if
		
		if( lineCharts[ index ] == null )
		{
			return;
		} // end if
		// Advancing the pointer when its own cell is evicted keeps eviction moving round all 5
		// cells.
		if( placementPtr == index )
		{
			placementPtr = (byte) ( ( placementPtr + 1 ) % 5 );
		} // end if
		
		lineCharts[ index ] = null;
	}
	
	
	public static void initPacks()
	{
		loadGlyphList();
		messages = new byte[ 178 ][];
		
		for( int i = 0; i < 13; ++i )
		{
			packTable[ i ] = (short) 65535;
		} // end for i
		
		pageContentCache = new byte[ 30 ][];
		pages = new byte[ 30 ][];
		pageMessageIds = new short[ 30 ];
		pgCount = 0;
		
		for( int i = 0; i < 30; ++i )
		{
			pageMessageIds[ i ] = (short) 65535;
		} // end for i
		definedStrings = new byte[ 27 ][];
	}
	
	
	public static void initChapters()
	{
		try
		{
			// start chapters
			DataInputStream src = GameApp.openResource("I");
			// The file is read twice: first for chapter texts and the count of present packs, then
			// to fill batchRequests, which needs that count.
			byte chapterCount = src.readByte();
			byte maxChapter = src.readByte();
			// create storage for chapters
			chapters = new byte[ maxChapter + 1 ][];
			packRequests = new int[ chapterCount ];
			int k = 0;
			for( int i = 0; i < chapterCount; i++ )
			{
				// read header
				packRequests[ i ] = src.readByte();
				if( packExists(packRequests[ i ], 0) )
				{
					// read content
					chapters[ packRequests[ i ] ] = encodeText(readString(src));
					++k;
				}
				else
				{
					readString(src);
				} // end if
			} // end for i
			src.close();
			// finish chapters
			
			// start requests
			batchRequests = new int[ k ];
			DataInputStream in = GameApp.openResource("I");
			byte batchCount = in.readByte();
			in.readByte();
			k = 0;
			for( int i = 0; i < batchCount; i++ )
			{
				// read header
				packRequests[ i ] = in.readByte();
				if( packExists(packRequests[ i ], 0) )
				{
					readString(in);
					batchRequests[ k++ ] = i;
				}
				else
				{
					readString(in);
				} // end if
			} // end for i
			in.close();
			// finish requests
		}
		catch( Exception e )
		{
		} // e
	}
	
	
	// loads localization specified by id
	public static void setLanguage(int id)
	{
		language = (byte) id;
		
		pgCount = 0;
		for( int i = 0; i < 30; i++ )
		{
			pageMessageIds[ i ] = (short) 65535;
		} // end for i
		
		// Every loaded pack is read again in the new language before the line charts and built
		// pages are dropped.
		for( int i = 0; i < 13; i++ )
		{
			if( packTable[ i ] != (short) 65535 )
			{
				loadPack(i);
			} // end if
		} // end for i
		for( int i = 0; i < 5; ++i )
		{
			lineCharts[ i ] = null;
		} // end for i
		clearPages();
	}
	
	
	private static boolean packExists(int chapter, int index)
	{
		DataInputStream stream = null;
		boolean result = false;
		
		try
		{
			stream = GameApp.openResource(( "PACK" + chapter + '_' ) + index);
			if( stream != null )
			{
				result = true;
				stream.close();
			} // end if
		}
		catch( Exception e )
		{
			result = false;
		} // e
		
		return result;
	}
	
	
	// loads message pack of current language;
	// messages with dynamic slots are moved to 'pages'
	public static void loadPack(int pack)
	{
		// A pack already loaded in the current language is not read again.
		if( packTable[ pack ] == language )
		{
			return;
		} // end if
		
		try
		{
			DataInputStream src = GameApp.openResource(( "PACK" + language + '_' ) + pack);
			short messageCount = 0;
			short firstMessage = 0;
			try
			{
				firstMessage = src.readShort();
				messageCount = src.readShort();
			}
			catch( Exception ex )
			{
			} // ex
			
			// Cells 13..25 and 26..38 keep the id range so unloadPack can clear the same messages.
			packTable[ pack + 13 ] = firstMessage;
			packTable[ pack + 26 ] = messageCount;
			for( int i = 0; i < messageCount; i++ )
			{
				int id = firstMessage + i;
				messages[ id ] = readBlock(src);
				
				// search for dynamic fragments
				boolean dynamicFound = false;
				for( int j = 0; j < messages[ id ].length; j++ )
				{
					if( ( messages[ id ][ j ] & 255 ) == 255 )
					{
						dynamicFound = true;
						break;
					} // end if
				} // end for j
				
				if( dynamicFound )
				{
					// find corresponding page
					int found = -1;
					// A message already held in pages gets its slot updated instead of a new one,
					// so pgCount does not grow when a language is loaded again.
					for( int j = 0; j < pgCount; ++j )
					{
						if( pageMessageIds[ j ] == id )
						{
							found = j;
						} // end if
					} // end for j
					if( found == -1 )
					{
						// add new page
						pages[ pgCount ] = messages[ id ];
						pageMessageIds[ pgCount ] = (short) id;
						++pgCount;
					}
					else
					{
						// update existing page
						pages[ found ] = messages[ id ];
						pageMessageIds[ found ] = (short) id;
					} // end if
					// The raw message is removed so getPage goes through pages for it.
					messages[ id ] = null;
				} // end if
			} // end for i
			
			src.close();
			System.gc();
			// The pack is marked loaded only after the whole file was read; on an exception before
			// this it counts as not loaded.
			packTable[ pack ] = (short) language;
			
			if( !hasPacks )
			{
				hasPacks = true;
			} // end if
		}
		catch( Exception e )
		{
		}
	}
	
	
	// unloads messages of specified pack
	private static void unloadPack(int pack)
	{
		if( packTable[ pack ] == (short) 65535 )
		{
			return;
		} // end if
		int num = packTable[ 13 + pack ];
		short c = packTable[ pack + 26 ];
		
		for( int i = 0; i < c; i++ )
		{
			messages[ num ] = null;
			
			int p;
			if( ( p = indexOfPage(num) ) >= 0 )
			{
				pageContentCache[ p ] = null;
			} // end if
			evictSlot(findCacheSlot(num, false));
			++num;
		} // end for i
		packTable[ pack ] = (short) -1;
	}
	
	
	// unloads all message packs at once
	public static void unloadPacks()
	{
		for( int i = 0; i < 13; ++i )
		{
			unloadPack(i);
		} // end for i
	}
	
	
	// displays text on screen
	public static void drawText(Graphics graphics, byte[] txt, int x, int y, int anchor)
	{
		drawAligned(graphics, txt, 0, txt.length - 1, x, y, anchor);
	}
	
	
	// displays message on screen
	public static void drawMessage(Graphics graphics, int index, int x, int y,
			int anchor)
	{
		byte[] t = getPage(index);
		drawAligned(graphics, t, 0, t.length - 1, x, y, anchor);
	}
	
	
	private static void drawAligned(Graphics g, byte[] txt, int startChar, int endChar, int x,
			int y, int anchor)
	{
		int left = x;
		int flags = anchor;
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			left -= ( measureRange(txt, startChar, endChar) >> 1 );
			flags &= ~Graphics.HCENTER;
		}
		else if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			left -= ( measureRange(txt, startChar, endChar) );
			flags &= ~Graphics.RIGHT;
		} // end if
		drawChars(g, txt, left, y, startChar, endChar, flags | Graphics.TOP);
	}
	
	
	// paints message wrapped into a box
	public static boolean drawMessageBox(Graphics graphics, int id, int x, int y,
			int xRange, int yRange, int startLine, int anchor)
	{
		return drawLines(graphics, getPage(id), getSlice(id, xRange), x, y, xRange, yRange, startLine, anchor);
	}
	
	
	// paints text wrapped into a box
	public static boolean drawTextBox(Graphics graphics, byte[] content, int x, int y,
			int xRange, int yRange, int startLine, int anchor)
	{
		return drawLines(graphics, content, splitLines(content, xRange), x, y, xRange, yRange, startLine, anchor);
	}
	
	
	// returns false if not all lines fit into the box
	private static boolean drawLines(Graphics g, byte[] txt, short[] lines, int x,
			int y, int xRange, int yRange, int startLine, int anchor)
	{
		// The chart has three header cells followed by one pair per line.
		int lineCount = ( lines.length - 3 ) / 2;
		
		if( startLine >= lineCount )
		{
			return true;
		} // end if
		
		int left = x;
		int lineHeight = height + lineGap;
		int startChar = 0;
		
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			int pad;
			// Vertical centring uses half the free space, or when the text is taller than the box,
			// half of the part of a line height left over.
			if( ( pad = ( yRange - lineCount * lineHeight ) / 2 ) > 0 )
			{
				y += pad;
			}
			else
			{
				y += yRange % lineHeight / 2;
			} // end if
		} // end if
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			int pad;
			if( ( pad = yRange - lineCount * lineHeight ) > 0 )
			{
				y += pad;
			}
			else if( ( startLine = lineCount - yRange / lineHeight ) < 0 )
			{
				startLine = 0;
			} // end if
		} // end if
		boolean center = false;
		boolean right = false;
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			left += xRange >> 1;
			center = true;
		}
		else if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			left += xRange;
			right = true;
		} // end if
		
		// bottom is the last y at which a full line still fits in the box.
		int bottom = yRange + ( y - lineHeight );
		if( startLine != 0 )
		{
			// Drawing from a later line starts right after the end index of the previous line.
			startChar = lines[ 2 * ( startLine - 1 ) + 3 ] + 1;
		} // end if
		for( int line = startLine; line < lineCount; line++ )
		{
			int shift = 0;
			int idx = 2 * line + 3;
			if( center )
			{
				shift = lines[ idx + 1 ] / 2;
			} // end if
			if( right )
			{
				shift = lines[ idx + 1 ];
			} // end if
			drawChars(g, txt, left - shift, y, startChar, lines[ idx ], Graphics.LEFT | Graphics.TOP);
			// Returns false as soon as the next line would start below the box while lines remain.
			if( ( y += lineHeight ) > bottom && line < lineCount - 1 )
			{
				return false;
			} // end if
			startChar = lines[ idx ] + 1;
		} // end for line
		
		return true;
	}
	
	
	public static byte[] getPage(int id)
	{
		// Messages with dynamic slots are kept only in pages, so a null entry here means the text
		// is rebuilt from the page and its slot strings.
		if( messages[ id ] == null )
		{
			// A message held in pages must have been loaded by loadPack first; otherwise
			// indexOfPage returns -1 and the array access throws.
			int pageId = indexOfPage(id);
			if( pageContentCache[ pageId ] == null )
			{
				pageContentCache[ pageId ] = buildPage(pageId);
				// A newly built page drops any cached line chart for that message, since the chart
				// was split over the old slot content.
				evictSlot(findCacheSlot(pageMessageIds[ pageId ], false));
			} // end if
			return pageContentCache[ pageId ];
		}
		else
		{
			return messages[ id ];
		} // end if
	}
	
	
	// converts string to font codes, null if a char is missing in the font
	public static byte[] encodeText(String str)
	{
		int len = str.length();
		char strChars[] = str.toCharArray();
		byte msgCodes[] = new byte[ len ];
		
		for( int k = 0; k < len; k++ )
		{
			if( strChars[ k ] != '\n' )
			{
				// find code for char
				int j;
				for( j = 0; j < glyphs.length; j++ )
				{
					if( strChars[ k ] == glyphs[ j ] )
					{
						// Only the low 8 bits of the glyph index are kept, and codes 254 and 255
						// are read back as line break and slot marker.
						msgCodes[ k ] = (byte) ( j & 255 );
						break;
					} // end if
				} // end for j
				// A single char missing from the glyph list makes the whole result null.
				if( j == glyphs.length )
				{
					return null;
				} // end if
			}
			else
			{
				// Line breaks get code 254, as drawChars, measureRange and splitLines expect.
				msgCodes[ k ] = -2; // line break code
			} // end if
		} // end for k
		return msgCodes;
	}
	
	
	// converts font codes back to string
	public static String decodeText(byte[] codes)
	{
		if( codes == null )
		{
			return "";
		} // end if
		int codeCount = codes.length;
		StringBuffer textChars = new StringBuffer();
		for( int k = 0; k < codeCount; k++ )
		{
			// Code 255 has no special case here and is looked up in glyphs like other codes.
			if( ( codes[ k ] & 255 ) != 254 )
			{
				textChars.append(glyphs[ codes[ k ] & 255 ]);
			}
			else
			{
				textChars.append('\n'); // newline char
			} // end if
		} // end for k
		return textChars.toString();
	}
	
	
	public static int countLines(int pageId, int width)
	{
		return ( getSlice(pageId, width).length - 3 ) / 2;
	}
	
	
	public static String getPageText(int id)
	{
		return decodeText(getPage(id));
	}
	
	
	// returns true if message is loaded without dynamic slots
	public static boolean hasPage(int id)
	{
		if( messages[ id ] != null )
		{
			return true;
		} // end if
		return false;
	}
	
	
	public static void startScroll(int id, int scrollSpeed)
	{
		scrollElapsed = 0L;
		scrollTextIdx = 0;
		scrollTextId = id;
		scrollTextRate = (short) scrollSpeed;
		scrollTextRunning = true;
	}
	
	
	// true - if reached end of message, false otherwise
	public static boolean updateScroll(long timePassed)
	{
		int textEnd = getPage(scrollTextId).length;
		
		if( scrollTextRunning )
		{
			scrollElapsed += timePassed;
			while( scrollElapsed > scrollTextRate )
			{
				scrollElapsed -= scrollTextRate;
				scrollTextIdx++;
				if( scrollTextIdx == ( textEnd - 1 ) )
				{
					scrollTextRunning = false;
					return true;
				} // end if
			} // end while
		}
		else
		{
			if( scrollTextIdx == ( textEnd - 1 ) )
			{
				return true;
			} // end if
		} // end if
		return false;
	}
	
	
	public static boolean isScrolling()
	{
		return scrollTextRunning;
	}
	
	
	public static void resumeScroll()
	{
		scrollTextRunning = true;
	}
	
	
	// draws scrolling message up to the current scroll position
	public static boolean drawScrollText(Graphics g, int x, int y, int xRange, int yRange,
			int startLine, int anchor)
	{
		byte[] txt = getPage(scrollTextId);
		short[] lines = getSlice(scrollTextId, xRange);
		int lineCount = ( lines.length - 3 ) / 2;
		
		if( startLine >= lineCount )
		{
			return true;
		} // end if
		
		int left = x;
		int lineHeight = height + lineGap;
		int startChar = 0;
		
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			int pad;
			if( ( pad = ( yRange - lineCount * lineHeight ) / 2 ) > 0 )
			{
				y += pad;
			}
			else
			{
				y += yRange % lineHeight / 2;
			} // end if
		} // end if
		
		boolean center = false;
		boolean right = false;
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			left += xRange >> 1;
			center = true;
		}
		else if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			left += xRange;
			right = true;
		} // end if
		
		int bottom = yRange + ( y - lineHeight );
		if( startLine != 0 )
		{
			startChar = lines[ 2 * ( startLine - 1 ) + 3 ] + 1;
		} // end if
		for( int line = startLine; line < lineCount; line++ )
		{
			int shift = 0;
			int idx = 2 * line + 3;
			short lineEnd;
			// line containing the scroll position is drawn partially
			if( ( lineEnd = lines[ idx ] ) >= scrollTextIdx && scrollTextIdx != txt.length - 1 )
			{
				if( center )
				{
					shift = lines[ idx + 1 ] / 2;
				} // end if
				if( right )
				{
					shift = lines[ idx + 1 ] - measureRange(txt, scrollTextIdx + 1, lineEnd);
				} // end if
				drawChars(g, txt, left - shift, y, startChar, scrollTextIdx, Graphics.LEFT | Graphics.TOP);
				return false;
			} // end if
			if( center )
			{
				shift = lines[ idx + 1 ] / 2;
			} // end if
			if( right )
			{
				shift = lines[ idx + 1 ];
			} // end if
			drawChars(g, txt, left - shift, y, startChar, lines[ idx ], Graphics.LEFT | Graphics.TOP);
			if( ( y += lineHeight ) > bottom && line < lineCount - 1 )
			{
				return false;
			} // end if
			startChar = lines[ idx ] + 1;
		} // end for line
		
		return true;
	}
	
	
	private static RecordStore openSaveStore()
	{
		return openStore("WRMS");
	}
	
	
	// opens specified store
	private static RecordStore openStore(String name)
	{
		RecordStore res = null;
		String[] storages = null;
		
		try
		{
			storages = RecordStore.listRecordStores();
		}
		catch( Exception e )
		{
		} // e
		
		int i;
		if( storages != null )
		{
			try
			{
				for( i = 0; i < storages.length; ++i )
				{
					if( storages[ i ].compareTo(name) == 0 )
					{
						res = RecordStore.openRecordStore(name, false);
						break;
					} // end if
				} // end for i
				if( i == storages.length )
				{
					res = RecordStore.openRecordStore(name, true);
				} // end if
			}
			catch( Exception e )
			{
			} // e
		} // end if
		
		if( res == null )
		{
			try
			{
				res = RecordStore.openRecordStore(name, true);
			}
			catch( Exception e )
			{
			} // e
		} // end if
		
		try
		{
			// A new store gets one empty record, so record 1 exists for setRecord.
			if( res.getNextRecordID() == 1 )
			{
				initStore(res); // writes empty record
			} // end if
		}
		catch( Exception e )
		{
		} // e
		return res;
	}
	
	
	public static void updateSaveState()
	{
		if( saveState == 1 )
		{
			saveState = 2;
		} // end if
		if( saveState == 2 )
		{
			// Only saveState 2 is checked; 1 moves to 2 on the next call.
			if( GameApp.wasKeyPressed(532480L, 532480L) )
			{
				GameApp.exitGame();
				return;
			} // end if
			if( GameApp.wasKeyPressed(20512L, 20512L) )
			{
				saveState = 0;
			} // end if
		} // end if
	}
	
	
	// closes a store left open by a failed read or write
	private static void closeStore(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch( Exception e )
		{
		} // e
	}
	
	
	private static void initStore(RecordStore wrms)
	{
		try
		{
			for( int i = 0; i < 1; ++i )
			{
				wrms.addRecord(new byte[ 0 ], 0, 0);
			} // end for i
		}
		catch( Exception e )
		{
		} // e
	}
	
	
	public static ByteArrayInputStream openRecord(int id)
	{
		// Record ids start at 1, so index 0 maps to record 1.
		++id;
		
		ByteArrayInputStream iStream = null;
		if( saveError )
		{
			return null;
		} // end if
		
		RecordStore store = openSaveStore();
		try
		{
			byte[] data = store.getRecord(id);
			if( data != null )
			{
				iStream = new ByteArrayInputStream(data);
			} // end if
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			closeStore(store);
		} // end try
		return iStream;
	}
	
	
	public static boolean writeRecord(int index, ByteArrayOutputStream oStream)
	{
		if( saveError )
		{
			return false;
		} // end if
		boolean ret = false;
		++index;
		RecordStore store = null;
		
		try
		{
			byte[] buff = oStream.toByteArray();
			store = openSaveStore();
			store.setRecord(index, buff, 0, buff.length);
			store.closeRecordStore();
			ret = true;
		}
		catch( Exception e )
		{
			closeStore(store);
		} // e
		// One failed write sets saveError for good and stops all later reads and writes.
		saveError |= !ret;
		saveState = ret ? (byte) 0 : (byte) 1;
		return ret;
	}
	
	
	private static void stopAndReset()
	{
		currentTrack = -1;
		repeatCount = 0;
		closePlayer();
		looping = false;
	}
	
	
	private static void closePlayer()
	{
		try
		{
			if( player != null )
			{
				player.close();
				player = null;
			} // end if
		}
		catch( Throwable e )
		{
		} // e
	}
	
	
	private static void startPlayer()
	{
		try
		{
			player.start();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if( vc != null )
			{
				vc.setLevel(volume);
			} // end if
		}
		catch( Throwable e )
		{
		} // e
	}
	
	
	private static void createPlayer()
	{
		try
		{
			trackStream = GameApp.openResource("a" + ( currentTrack & 511 ));
			player = Manager.createPlayer(trackStream, "audio/midi");
			player.prefetch();
		}
		catch( Throwable e )
		{
		} // e
	}
	
	
	private static void restartPlayer()
	{
		try
		{
			player.stop();
			player.setMediaTime(0L);
			player.prefetch();
			startPlayer();
		}
		catch( Throwable e )
		{
		} // e
	}
	
	
	private static void rewindPlayer()
	{
		try
		{
			player.setMediaTime(0L);
		}
		catch( Throwable e )
		{
		} // e
	}
	
	
	private static void stopPlayer()
	{
		try
		{
			player.stop();
		}
		catch( Throwable e )
		{
		} // end try
		repeatCount = 0;
		pendingTrack = -1;
	}
	
	
	private static void stopIfFinished()
	{
		if( player != null && player.getState() != Player.STARTED &&
				( repeatCount == 0 ) )
		{
			stopAndReset();
		} // end if
	}
	
	
	// waits until the audio thread is idle and keeps it suspended
	private static void requestPause()
	{
		// Waits until the audio thread enters its sleep, and keeps it there until releasePause.
		synchronized( TextAudio.class )
		{
			audioPauseRequested = true;
		} // end synchronized
		while( !audioIdle )
		{
			try
			{
				Thread.sleep(1L);
			}
			catch( Exception e )
			{
			} // end try
		} // end while
	}
	
	
	private static void releasePause()
	{
		audioPauseRequested = false;
	}
	
	
	public static void startAudioThread()
	{
		threadRunning = true;
		audioThreadRunnable = new PlayerTask(GameApp.instance);
		audioThread = new Thread(audioThreadRunnable);
		audioThread.start();
	}
	
	
	// makes ready to play specified track
	private static int switchTrack(int trackID)
	{
		loadingTrack = true;
		
		waitUnlocked();
		if( paused )
		{
			loadingTrack = false;
			return -1;
		} // end if
		
		if( currentTrack == trackID )
		{
			loadingTrack = false;
			return 0;
		} // end if
		
		// destroy player if it already holds another audio file
		if( currentTrack >= 0 )
		{
			stopAndReset();
		} // end if
		
		currentTrack = trackID;
		createPlayer();
		loadingTrack = false;
		return 0;
	}
	
	
	// queues track for the audio thread;
	// bit 0x8000 marks a priority (looping) track
	public static void playTrack(int trackId, int repeats)
	{
		waitUnlocked();
		if( paused )
		{
			// remember priority track until audio is resumed
			if( ( trackId & 32768 ) != 0 )
			{
				pendingTrack = trackId;
				pendingRepeats = repeats;
			} // end if
			return;
		} // end if
		
		long currTime = System.currentTimeMillis();
		// ignore non-priority requests coming too often
		if( ( currTime - lastTriggerTime < 1000L )
				&& ( trackId & 32768 ) == 0 )
		{
			return;
		} // end if
		lastTriggerTime = currTime;
		
		// A request still waiting is given 1 ms for the audio thread to take it before it is
		// overwritten.
		if( queuedTrack >= 0 )
		{
			try
			{
				Thread.sleep(1L);
			}
			catch( Exception e )
			{
			} // end try
		} // end if
		// The track and its repeats are queued and taken together.
		synchronized( TextAudio.class )
		{
			queuedTrack = trackId;
			queuedRepeats = repeats;
		} // end synchronized
	}
	
	
	// really starts audio track
	private static void playNow(int trackId, int repeats)
	{
		if( paused )
		{
			if( ( trackId & 32768 ) != 0 )
			{
				pendingTrack = trackId;
				pendingRepeats = repeats;
			} // end if
			return;
		} // end if
		
		// Tracks with either of bits 13 and 14 set are never played.
		if( ( trackId >> 13 & 3 ) >= 1 )
		{
			return;
		} // end if
		
		stopIfFinished();
		
		boolean high = ( trackId & 32768 ) != 0;
		if( high && !priorityTracksEnabled ||
				!high && !otherTracksEnabled )
		{
			return;
		} // end if
		
		if( player != null )
		{
			if( high )
			{
				// A priority track does not cut in on a playing track of equal or higher priority.
				if( player.getState() == Player.STARTED &&
						isLowerPriority(currentTrack, trackId) )
				{
					return;
				} // end if
				if( currentTrack != trackId )
				{
					stopAndReset();
				} // end if
			}
			else
			{
				// A repeated request for the current non-priority track starts it again from the
				// beginning.
				if( currentTrack == trackId )
				{
					restartPlayer();
					return;
				} // end if
				
				if( isLowerPriority(currentTrack, trackId) )
				{
					return;
				} // end if
				stopAndReset();
			} // end if
		} // end if
		
		looping = high;
		
		// start playing
		if( currentTrack != trackId )
		{
			switchTrack(trackId);
		} // end if
		
		repeatCount = repeats;
		startPlayer();
	}
	
	
	private static void waitUnlocked()
	{
		while( locked )
		{
			try
			{
				Thread.sleep(1L);
			}
			catch( Exception e )
			{
			}
		} // end while
	}
	
	
	public static void resumeAudio()
	{
		if( paused )
		{
			locked = true;
			paused = false;
			// A track with repeats left is reopened and started again after a pause.
			if( repeatCount != 0 )
			{
				--repeatCount;
				createPlayer();
				startPlayer();
			} // end if
			releasePause();
			locked = false;
			// A priority track asked for while paused is queued after the lock is released, since
			// playTrack waits on it.
			if( pendingTrack >= 0 )
			{
				playTrack(pendingTrack, pendingRepeats);
				pendingTrack = -1;
			} // end if
		} // end if
	}
	
	
	public static void stopAudio()
	{
		stopPlayback(true);
	}
	
	
	public static void stopPlayback(boolean stopSilent)
	{
		pendingTrack = -1;
		waitUnlocked();
		if( paused )
		{
			return;
		} // end if
		
		requestPause();
		
		// destroy player instance to release resources
		if( ( !looping || stopSilent ) && ( player != null ) )
		{
			stopAndReset();
		} // end if
		
		if( stopSilent )
		{
			looping = false;
		} // end if
		
		releasePause();
		System.gc();
	}
	
	
	public static void pauseAudio()
	{
		// Pausing waits for a running track switch to finish before closing the player.
		while( loadingTrack )
		{
			try
			{
				Thread.sleep(1L);
			}
			catch( Exception e )
			{
			} // end try
		} // end while
		
		waitUnlocked();
		if( paused )
		{
			return;
		} // end if
		paused = true;
		
		requestPause();
		queuedTrack = -1;
		
		// Pausing uses up one repeat of a looping track and all repeats of others; with none left
		// the track is forgotten.
		if( looping )
		{
			if( repeatCount > 0 )
			{
				--repeatCount;
			} // end if
		}
		else
		{
			repeatCount = 0;
		} // end if
		if( repeatCount == 0 )
		{
			currentTrack = -1;
		} // end if
		closePlayer();
	}
	
	
	// stops specified track if it is playing, otherwise cancels its repeats
	private static void stopQueuedTrack(int trackId)
	{
		if( currentTrack == trackId )
		{
			if( ( player != null ) &&
					( player.getState() == Player.STARTED ) )
			{
				stopPlayer();
				return;
			} // end if
			repeatCount = 0;
		} // end if
	}
	
	
	// lets specified track finish its current play without further repeats
	private static void endQueuedTrack(int trackId)
	{
		if( currentTrack == trackId )
		{
			// A track that is playing keeps a single repeat count so it ends after this play.
			repeatCount = ( player != null && player.getState() == Player.STARTED ) ? 1 : 0;
		} // end if
	}
	
	
	public static void stopCurrentTrack()
	{
		if( paused )
		{
			return;
		} // end if
		
		requestPause();
		
		if( currentTrack >= 0 )
		{
			if( player != null && ( player.getState() == Player.STARTED ) )
			{
				stopPlayer();
			}
			else
			{
				repeatCount = 0;
			} // end if
		} // end if
		looping = false;
		releasePause();
	}
	
	
	// main loop of the audio thread
	public static void runAudioLoop()
	{
		taskRunning = true;
		
		do
		{
			// stopTrack and endTrack are handled before queuedTrack, so a stop for the queued
			// track also drops it.
			if( stopTrack >= 0 )
			{
				stopQueuedTrack(stopTrack);
				if( stopTrack == queuedTrack )
				{
					queuedTrack = -1;
				} // end if
				stopTrack = -1;
			} // end if
			if( endTrack >= 0 )
			{
				endQueuedTrack(endTrack);
				if( endTrack == queuedTrack )
				{
					queuedTrack = -1;
				} // end if
				endTrack = -1;
			} // end if
			if( queuedTrack >= 0 )
			{
				int track;
				int repeats;
				synchronized( TextAudio.class )
				{
					track = queuedTrack;
					queuedTrack = -1;
					repeats = queuedRepeats;
				} // end synchronized
				playNow(track, repeats);
			} // end if
			if( player != null )
			{
				// repeat finished track
				if( repeatCount != 0 && player.getState() != Player.STARTED )
				{
					--repeatCount;
					if( repeatCount != 0 )
					{
						rewindAndStart();
					} // end if
				} // end if
				if( looping )
				{
					player.getState();
				} // end if
			} // end if
			
			// audioIdle stays true for the whole sleep, and the loop keeps sleeping while a pause
			// is requested.
			audioIdle = true;
			do
			{
				try
				{
					Thread.sleep(20L);
				}
				catch( Exception e )
				{
				} // end try
			} while( !leaveIdle() );
		} while( taskRunning );
	}
	
	
	// ends the audio thread's sleep unless a pause is requested, under requestPause's lock
	private static synchronized boolean leaveIdle()
	{
		if( audioPauseRequested )
		{
			return false;
		} // end if
		audioIdle = false;
		return true;
	}
	
	
	private static void rewindAndStart()
	{
		rewindPlayer();
		startPlayer();
	}
	
	
	private static boolean isLowerPriority(int aSrcID, int bSrcID)
	{
		// Equal priorities count as lower, so a track cannot replace one of the same priority.
		if( trackPriority[ aSrcID & 511 ] >= trackPriority[ bSrcID & 511 ] )
		{
			return true;
		} // end if
		return false;
	}
	
	
	public static boolean isInfoUrlSet()
	{
		return hasInfoUrl;
	}
	
	
	public static boolean isUrlOpened()
	{
		return urlOpened;
	}
	
	
	// opens requested URL
	public static void openPendingUrl()
	{
		if( pendingUrl != null )
		{
			String url = pendingUrl;
			pendingUrl = null;
			
			try
			{
				GameApp.midlet.platformRequest(url);
				Thread.sleep(500L);
				urlOpened = true;
			}
			catch( Exception e )
			{
				urlOpened = true;
			} // end try
		} // end if
	}
	
	
	// reads the info URL from the application properties
	public static void readInfoUrl()
	{
		try
		{
			infoUrl = GameApp.midlet.getAppProperty("MIDlet-Info-URL").trim();
			if( infoUrl.length() > 0 )
			{
				hasInfoUrl = true;
			} // end if
		}
		catch( Exception e )
		{
			hasInfoUrl = false;
		} // end try
	}
	
	
	// requests opening of the info URL
	public static void requestInfoUrl()
	{
		if( hasInfoUrl )
		{
			pendingUrl = infoUrl;
		} // end if
	}
	
	
	// reads volume and a stored value from platform config
	public static void loadPlatformConfig()
	{
		GameApp.stallMillis = -1;
		try
		{
			DataInputStream pStream = GameApp.openResource("c.p");
			
			byte v;
			// A zero volume byte keeps the default volume and a zero short keeps GameApp.stallMillis
			// at -1.
			if( ( v = pStream.readByte() ) != 0 )
			{
				volume = v;
			} // end if
			pStream.readByte();
			pStream.readByte();
			short select;
			if( ( select = pStream.readShort() ) != 0 )
			{
				GameApp.stallMillis = select;
			} // end if
			pStream.close();
		}
		catch( Throwable t )
		{
		} // end try
	}
	
	
	public static void paintFrame(Graphics g)
	{
		GameApp.introTicks++;
		GameApp.paintMenu(g, true);
	}
	
	
	public static void unlockInput()
	{
		GameApp.inputLocked = false;
		GameApp.inputEnabled = true;
	}
	
	
	public static void refresh()
	{
		GameApp.refresh();
	}
	
	
	// converts dynamic slot into text
	private static byte[] defaultSlotText(int key)
	{
		String value;
		// Keys without a case give an empty text.
		switch( key )
		{
		case 1:
			return getPage(162);
		case 2:
			value = new StringBuffer().append("[2").append(getPageText(171)).append(getPageText(166)).append("]")
					.toString();
			break;
		case 3:
			value = new StringBuffer().append("[8").append(getPageText(171)).append(getPageText(167)).append("]")
					.toString();
			break;
		case 4:
			value = new StringBuffer().append("[4").append(getPageText(171)).append(getPageText(168)).append("]")
					.toString();
			break;
		case 5:
			value = new StringBuffer().append("[6").append(getPageText(171)).append(getPageText(169)).append("]")
					.toString();
			break;
		case 6:
			value = new StringBuffer().append("[5").append(getPageText(171)).append(getPageText(170)).append("]")
					.toString();
			break;
		case 7:
			value = "[*]";
			break;
		case 8:
			value = "[#]";
			break;
		case 13:
			value = "[0]";
			break;
		case 14:
			value = "[7]";
			break;
		case 15:
			value = "[9]";
			break;
		case 17:
			value = "[1]";
			break;
		case 18:
			value = "[3]";
			break;
		case 19:
			value = "22";
			break;
		case 20:
			value = "88";
			break;
		case 21:
			value = "44";
			break;
		case 22:
			value = "66";
			break;
		case 23:
			value = "55";
			break;
		case 24:
			value = "00";
			break;
		case 25:
			value = getPageText(141);
			break;
		case 26:
			value = getPageText(141);
			break;
		default:
			value = "";
			break;
		} // end switch
		return encodeText(value);
	}
	
	
	// draws pause screen
	public static void drawPauseScreen(Graphics g)
	{
		g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
		GameApp.drawBackground(g);
		g.setColor(0xFFFFFF);
		drawMessageBox(g, 165, 0, 0, GameApp.screenWidth,
				GameApp.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
		drawMessage(g, 152, GameApp.screenWidth, GameApp.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		drawMessage(g, 151, 0, GameApp.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	
	private TextAudio()
	{
	}
	
	
	static
	{
		pgCount = 0;
		
		packTable = new short[ 39 ];
		lineCharts = new short[ 5 ][];
		saveError = false;
		saveState = 0;
		
		trackPriority = new int[ 512 ];
		volume = 29;
		
		lastTriggerTime = System.currentTimeMillis();
		
		// all activity flags is on
		priorityTracksEnabled = true;
		otherTracksEnabled = true;
		paused = false;
		threadRunning = false;
		locked = false;
		loadingTrack = false;
		currentTrack = -1;
		looping = false;
		pendingTrack = -1;
		audioIdle = false;
		audioPauseRequested = false;
		queuedTrack = -1;
		queuedRepeats = 0;
		stopTrack = -1;
		endTrack = -1;
	}
	
}
