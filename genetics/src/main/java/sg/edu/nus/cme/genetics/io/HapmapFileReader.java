package sg.edu.nus.cme.genetics.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/* reads a white-space separated HapMap file one record a line, passing over blank lines */
abstract class HapmapFileReader<T> {
	
	private String filename;
	private int numColumns;
	private BufferedReader reader;
	private String line;
	
	/**
	 * A line with fewer than numColumns fields is invalid. With header set, the first line is
	 * passed over.
	 */
	HapmapFileReader(String filename, boolean header, int numColumns) throws IOException {
		this.filename = filename;
		this.numColumns = numColumns;
		reader = new BufferedReader(new FileReader(filename));
		if(header){
			reader.readLine();
		}
		line = readRecordLine();
	}
	
	public boolean hasNext(){
		return line != null;
	}
	
	public T next() throws IOException {
		String[] fields = line.split("\\s+");
		if(fields.length < numColumns){
			throw new IOException("Invalid line-" + line + " in file-" + filename);
		}
		line = readRecordLine();
		return parse(fields);
	}
	
	public void close() throws IOException {
		reader.close();
	}
	
	protected abstract T parse(String[] fields);
	
	private String readRecordLine() throws IOException {
		String record;
		while((record = reader.readLine()) != null){
			record = record.trim();
			if(record.length() > 0){
				return record;
			}
		}
		return null;
	}
}
