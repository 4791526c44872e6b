package com.telnetia.telnetia_ble_command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ResponseParser is a class that builds results from received lines
 */
final class ResponseParser {
	/**
	 * The String used as a line end delimiter
	 */
	final String lineEnd = "\r\n";
	
	/**
	 * The ResponseHeader is a class that internally holds header information
	 */
	private final class ResponseHeader {
		int group = -1;
		int sequence = -1;
	}
	
	/**
	 * The current header
	 */
	ResponseHeader header;
	
	/**
	 * The buffer of data being accumulated
	 */
	String buffer;
	
	/**
	 * Constructor 
	 */
	ResponseParser()
	{
		header = new ResponseHeader();
		buffer = "";
	}
	
	/**
	 * parse a received line.
	 * 
	 * @return the Result of the last complete response, or null if there is none
	 */
	final Result parse() {
		final String delim = "\r\n";
		Result result = null;
		
		// while there is a line end delimiter remaining in the buffer
		do {
			// try and find the next line buffer
			int delimIndex = buffer.indexOf(delim);
			String line = null;
			// With no complete line in the buffer, nothing is parsed and the loop ends because no
			// delimiter remains.
			if (delimIndex != -1) {
				line = buffer.substring(0, delimIndex); 
			}
			// if there is a line ...
			if (line != null) {
				// .... and we are at the endline for a result
				if (header.sequence >= 0) {
					// A sequence of zero or more means a header line came first, so this line is
					// taken as the response body.
					result = new Result(header.group, line);
					// The header's sequence counts the body plus the two-character line end. For
					// example, sequence 7 expects a 5-character body; any other length sets
					// response code 100.
					boolean endIsCorrect = line.length() == header.sequence - 2;
					if (!endIsCorrect) {
						result.setResponseCode(100);
					}

					// Clearing the whole buffer also drops any data that arrived after this body
					// line.
					buffer = "";
					header.sequence = -1;
				}
				// else this is a header
				else {
					ResponseHeader header = new ResponseHeader();
					// An "R" and six digits: the first digit is the group and the remaining five
					// are the sequence. For example, "R100007" gives group 1 and sequence 7.
					Pattern p = Pattern.compile("R[0-9]{6}");
					Matcher m = p.matcher(line);
					if (m.find()) {
						String headerPart = m.group();
						header.group = Integer.parseInt(headerPart.substring(1, 2));
						header.sequence = Integer.parseInt(headerPart.substring(2));
					}
					// If no header matched, group and sequence stay -1, so the next line is
					// treated as a header again.
					this.header = header;
				}
				
				// remove the delim and all data up to it
				buffer = buffer.replaceFirst(".*" + delim, "");
			}
		} while (buffer.contains(delim));
		
		return result;
	}
}
