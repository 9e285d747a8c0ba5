/*
 * Loads a whole file into memory on construction and can later rewrite those bytes, under the same
 * base name, into another directory.
 */
package net.dorvotia.cheeselab3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

public class CheeseFile implements Serializable {
	byte[] data;
	String filename;
	CheeseFile(String name) {
		filename = name;
		
		File f = new File(name);

		data = new byte[(int)f.length()]; 

		try {
			BufferedInputStream bs = new BufferedInputStream( new FileInputStream(f));
			bs.read(data);
			bs.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A null buffer marks a failed read, so save writes nothing.
			data = null;
		}

	}
	public void save(String outdir) {
		if (data != null)
		{
			File f = new File(filename);
			// Only the base name is kept, so "a/b/x.dat" saved to "out" becomes "out/x.dat".
			f = new File(outdir+"/"+f.getName());
			try {
				FileOutputStream fs = new FileOutputStream(f);
				fs.write(data);
				fs.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
