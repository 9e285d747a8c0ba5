/*
 * Frames transactions on a byte stream. Each one is a text header line "sequence channel msgtype
 * encoding length" followed by exactly length payload bytes. send_tx writes a frame and gzips
 * payloads larger than 60 bytes. accept_tx reads the header with readline, reads the payload in
 * chunks and inflates it with gzip_dash_d when the encoding is gzip. The instance fields only hold
 * what accept_tx parsed from one received frame.
 */
package net.dorvotia.cheeselab3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CheeseTx {
	int sequence;
	int channel;
	int length;
	String raw_line;
	String msgtype;
	String enc;
	byte[] buffer;

	/**
	 * getBytes uses the platform default charset.
	 */
	public static int send_tx( PrintStream out, int last_sendid, int channel, String msgtype, String data ) {
		return send_tx( out, last_sendid, channel, msgtype, data.getBytes() );
	}

	/**
	 * Returns the incremented sequence id, or -1 on an exception or a stream error, so callers
	 * should pass the returned id back in next time. Example: last_sendid 7 with a 100-byte
	 * payload writes the header "8 <channel> <msgtype> gzip <compressed size>".
	 */
	public static int send_tx( PrintStream out, int last_sendid, int channel, String msgtype, byte[] data ) {
		try {
			CheeseLab.dmesg(3,"Sending transaction: "+msgtype );

			last_sendid++;
			byte[] newdata = data;
			String encoding = "binary";
			if( data.length > 60 ) {
				CheeseLab.dmesg(3,"Large packet, compressing" );
				newdata = CheeseTx.gzip( data );
				encoding = "gzip";
			} 
			// The length field is the size after compression, which is exactly what the reader
			// must consume.
			out.print( last_sendid + " " +
				channel + " " +
				msgtype + " " +
				encoding + " " +
				newdata.length + "\n" );
			out.write( newdata );
			out.flush();
		} catch( Exception e ) {
			e.printStackTrace();
			return -1;
		}

		// PrintStream hides its IOExceptions, so checkError is the only way to see a failed write.
		if( out.checkError() ) {
			return -1; 
		} else {
			return last_sendid;
		}
	}

	/**
	 * Returns null at end of stream, on a malformed header, a negative length or a truncated
	 * payload.
	 */
	public static CheeseTx accept_tx( BufferedInputStream in ) {
		CheeseTx ret = new CheeseTx();

		CheeseLab.dmesg(2,"Accepting tx" );
		try {
			int total_read = 0;
			int read = -1;
			String lin = readline( in );
			if( lin == null ) {
				CheeseLab.dmesg(2,"Got null tx line" );
				return null;
			}

			ret.raw_line = lin;
			// A header with fewer than five tokens, or with leading whitespace, which yields an
			// empty first token, throws and ends up as null. The trailing newline is dropped by
			// split.
			String[] comp = lin.split( "\\s+" );
			ret.sequence = Integer.parseInt( comp[0] );
			ret.channel  = Integer.parseInt( comp[1] );
			ret.msgtype  = comp[2];
			ret.enc      = comp[3];
			ret.length   = Integer.parseInt( comp[4] );

			CheeseLab.dmesg(3,"Msgtype is "+ret.msgtype+" of length "+ret.length );
			if( ret.length < 0 ) {
				return null;
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// read may return fewer bytes than asked for, so this loops until length bytes have
			// arrived.
			while( total_read < ret.length ) {
				int left_to_read = (ret.length - total_read);
				CheeseLab.dmesg(4,"Need to read: "+left_to_read );
				read = in.read( chunk, 0, Math.min( left_to_read, chunk.length ) ); 
				CheeseLab.dmesg(4,"Read: "+read );

				if( read == -1 ) {
					return null;
				} 

				received.write( chunk, 0, read );
				total_read += read;
			}
			ret.buffer = received.toByteArray();

			// Any encoding other than gzip is kept as raw bytes.
			if( ret.enc.equals("gzip") ) {
				ret.buffer = CheeseTx.gzip_dash_d( ret.buffer );
			}

		} catch( Exception e ) {
			e.printStackTrace();
			return null;
		}

		CheeseLab.dmesg(3,"Accept tx complete" );
		return ret;
	}

	/**
	 * Reads one byte at a time so that nothing past the newline is taken from the stream before
	 * accept_tx reads the payload. The result includes the newline, and each byte is decoded on
	 * its own. Returns null if the stream ends before a newline.
	 */
	public static String readline( BufferedInputStream s ) {
		String r = new String();
		byte[] bytes = new byte[1];
		boolean looping = true;

		try {
			while( looping ) {
				int bb = s.read();
				if( bb == -1 ) {
					return null;
				} 
				bytes[0] = (byte)bb;
				r += new String( bytes );
				if( bytes[0] == '\n' ) {
					looping = false;
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
			return null;
		}

		return r;
	}

	/**
	 * On corrupt input it logs the error and returns an empty array.
	 */
	public static byte[] gzip_dash_d( byte[] b ) {
		byte[] output_buffer = new byte[0];
		byte[] inbytes = new byte[1];
		try {
			GZIPInputStream in = new GZIPInputStream( 
				new ByteArrayInputStream( b ) );
			ByteArrayOutputStream out  = new ByteArrayOutputStream();

			while( true ) {
				int i = in.read( inbytes, 0, 1 );
				if( i == -1 ) {
					break;
				}
				out.write( inbytes );
			}

			out.close();
			in.close();
			output_buffer = out.toByteArray();
		} catch( Exception e ) {
			e.printStackTrace();
		}

		CheeseLab.dmesg(3,"Decompression input size: "+b.length+" output: "+output_buffer.length );
		return output_buffer;
	}

	/**
	 * Returns an empty array if compression fails.
	 */
	public static byte[] gzip( byte[] b ) {
		byte[] output_buffer = new byte[0];
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream( output );
			out.write( b );
			out.close();
			output_buffer = output.toByteArray();
		} catch( Exception e ) {
			e.printStackTrace();
		}

		CheeseLab.dmesg(3,"Compression input size: "+b.length+" output: "+output_buffer.length );
		return output_buffer;
	}
}
