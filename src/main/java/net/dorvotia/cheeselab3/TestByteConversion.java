/*
 * Prints a Byte boxed from (byte)-1. Byte prints its signed value, so the output is "Byte: -1".
 */
package net.dorvotia.cheeselab3;

public class TestByteConversion {
	public static void main( String[] args ) {	
		Byte b = new Byte((byte)-1);
		System.out.println( "Byte: "+b );	
	}	
}
