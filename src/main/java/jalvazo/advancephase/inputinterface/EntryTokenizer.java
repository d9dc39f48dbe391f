/*
 * Turns one line of an input file into tokens, with the rule chosen by tokenKind: table lines,
 * comma-separated name=value entries, a defaults line split on commas, or a units line split on
 * whitespace. Callers load a line through the constructor or setTokens and then call getResults.
 * numCols is state kept between calls: a table start line sets it, and later table entry lines on
 * the same instance are cut or padded to that width. tokenizeSpaceOrDoubleQuote does the
 * whitespace splitting that keeps double-quoted text whole.
 */
package jalvazo.advancephase.inputinterface;

import java.io.Serializable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class EntryTokenizer implements Serializable{
	private static Logger logger = Logger.getLogger(EntryTokenizer.class.getName());
	private boolean table = false;
	private String token = new String();
	/**
	 * Column count from the last table start line; it stays 0 until one is seen, so an entry line
	 * before any start line yields an empty array.
	 */
	private int numCols;
	private boolean wid = true;
	private String tokenKind = DataManager.entry;

	public EntryTokenizer(final String token, final String tokenKind){
		this.token = token;
		this.tokenKind = tokenKind;
	}

	public EntryTokenizer(){
	}

	public void setTokens(final String token, final String tokenKind){
		this.token = token;
		this.tokenKind = tokenKind;
	}

	public void setWSisDelimiter(boolean wid){
		this.wid = wid;
	}

	/**
	 * Entry lines give one String array per comma-separated piece; table, defaults and units lines
	 * give a single String array; any other kind gives null.
	 */
	public Vector getResults(){
		Vector returnVector = new Vector();

		if(tokenKind.equals(DataManager.tableStart) ||
		tokenKind.equals(DataManager.tableEntry))
			returnVector = tokenizeTable();
		else if(tokenKind.equals(DataManager.entry))
			returnVector = tokenizePrimitive();
		else if(tokenKind.equals(DataManager.DEFAULT))
			returnVector = tokenizeDefaults();
		else if(tokenKind.equals(DataManager.UNITS))
			returnVector = tokenizeUnits();
		else
			returnVector = null;

		return returnVector;
	}


	/*
	the table start line gives the column names and sets the
	number of columns; each following entry line is cut or
	padded with DataManager.AST to that number of columns.
	*/
	private Vector tokenizeTable(){
		Vector tokens = new Vector();

		// Header line: the tokens after the four characters that begin at the hash become the
		// column names and fix numCols.
		if(tokenKind.equals(DataManager.tableStart)){
			int hashStart = token.indexOf(DataManager.HASH);	
			// The cut text is written back into token, so calling getResults again without
			// setTokens starts from the already cut line; the units and defaults kinds do the
			// same.
			token = token.substring(hashStart + 4,
							token.length()).trim();
			Vector vec = tokenizeSpaceOrDoubleQuote(token);
			String st[] = new String[vec.size()];
			for(int i = 0; i < vec.size(); i++)
				st[i] = (String)vec.get(i);
			tokens.addElement(st);
			numCols = st.length;
		}
		else if(tokenKind.equals(DataManager.tableEntry)){
			String[] ret = new String[numCols];
			Vector vec = tokenizeSpaceOrDoubleQuote(token);
			String[] st = new String[vec.size()];
			for(int i = 0; i < vec.size(); i++)
				st[i] = (String)vec.get(i);
			int count = numCols;
			if(st.length < numCols)
				count = st.length;

			for(int i = 0; i < count; i++)
				ret[i] = st[i].toString();
			for(int i = count; i < numCols; i++)
				ret[i] = DataManager.AST;
			tokens.addElement(ret);
		}
		return tokens;
	}

	/**
	 * Each piece becomes {name, first value token, second value token}, and further value tokens
	 * and text after a second = are dropped. Example: x = 1 m, y gives {"x ","1","m"} and
	 * {"y","",""}; the name keeps the spaces before =.
	 */
	private Vector tokenizePrimitive(){
		Vector tokens = new Vector();
		String[] first = token.split(",");

		for(int i = 0; i < first.length; i++){
			String[] tokenString = new String[3];
			String[] second = first[i].trim().split("=");
			boolean isCellVec = false;

			if(second.length >= 2){
				tokenString[0] = second[0];
				//if statement for cell vectors
				for(int cell = 0; cell < DataManager.CELL_VECTORS.length;cell++){
					if(second[0].trim().equals(
									DataManager.CELL_VECTORS[cell]))
						isCellVec = true;
				}
				Vector vector = new Vector();
				if(isCellVec)
					vector.addElement(second[1]);
				else if(!wid)
					vector.addElement(second[1]);
				else
					vector = tokenizeSpaceOrDoubleQuote(second[1]);

				for(int ii = 0; ii < vector.size(); ii++)
					logger.debug("tokenized: " + vector.get(ii));

				if(vector.size() == 1){
					tokenString[1] = (String)vector.get(0);
					tokenString[2] = "";
				}
				else if (vector.size() > 1){
					tokenString[1] = (String)vector.get(0);
					tokenString[2] = (String)vector.get(1);
				}
				else{
					tokenString[1] = "";
					tokenString[2] = "";
				}
			}
			else if(second.length == 1){
				tokenString[0] = second[0];
				tokenString[1] = "";
				tokenString[2] = "";
			}
			else{
				tokenString[0] = "";
				tokenString[1] = "";
				tokenString[2] = "";
			}
			tokens.addElement(tokenString);
		}
		return tokens;
	}

	//skips the marker at the hash, then splits on whitespace
	private Vector tokenizeUnits(){
		Vector tokens = new Vector();
		int hashStart = token.indexOf(DataManager.HASH);	
		token = token.substring(hashStart + 6, token.length()).trim();
		String[] st = token.split("\\s+");
		tokens.addElement(st);
		return tokens;
	}

	//skips the marker at the hash, then splits on commas
	private Vector tokenizeDefaults(){
		Vector tokens = new Vector();
		int hashStart = token.indexOf(DataManager.HASH);	
		token = token.substring(hashStart + 9, token.length()).trim();
		// Example: the remainder a, b ,c gives {"a","b","c"}.
		String[] st = token.split(",");
		String[] st2 = new String[st.length];
		for(int i = 0; i < st.length; i++)
			st2[i] = st[i].trim();
		tokens.addElement(st2);
		return tokens;
	}

	/**
	 * Splits on whitespace but keeps each double-quoted run, quotes included, as one token. It
	 * records [start,end) pairs, held as strings, for unquoted and quoted runs, sorts the trimmed
	 * runs by start, then splits only the unquoted ones. Example: a b "c d" e gives unquoted [0,4)
	 * and [9,11) and quoted [4,9), so the tokens are a, b, "c d", e. An empty string yields an
	 * empty Vector.
	 */
	static Vector tokenizeSpaceOrDoubleQuote(String string){
		string = string.trim();
		final String SPACE = "[\\s]+";
		final char QUOTE = '"';
		final String IN_QUOTE = "\".+\"";
		boolean inQuote = false;
		boolean inToken = true;
		String tokenString = "";
		Vector tokenVector = new Vector();
		// A string that Utils.isDoubleQuoted accepts comes back whole as a single token.
		if(Utils.isDoubleQuoted(string)){
			tokenVector.addElement(new String(string));
			logger.debug("entry is double quoted.");
			return tokenVector;
		}
		final String separator = SPACE;

		Vector quoteVector = new Vector();
		Vector normalVector = new Vector();
		Pattern pattern = Pattern.compile(IN_QUOTE);
		pattern.matcher(string);
		String quoteStart = "0";
		String normalStart = "0";
		String quoteEnd = "0";
		String normalEnd = "0";
		for(int i = 0; i < string.length(); i++){

			// An opening quote ends the unquoted run before it, kept only if non-empty; a closing
			// quote records the quoted run with both quotes and starts the next unquoted run after
			// it.
			if(string.charAt(i) == QUOTE){
				if(!inQuote){
					quoteStart = String.valueOf(i);
					normalEnd = String.valueOf(i);
					if((Integer.parseInt(normalEnd)
							- Integer.parseInt(normalStart)) > 0){
						String[] normal = {normalStart, normalEnd};
						normalVector.addElement(normal);
					}
				}
				else{
					quoteEnd = String.valueOf(i + 1);
					normalStart = String.valueOf(i + 1);
					String[] quote = {quoteStart, quoteEnd};
					quoteVector.addElement(quote);
				}
				inQuote = !inQuote;
			}
		}
		//add the last entry:
		normalEnd = String.valueOf(string.length());
		// The tail after the last closing quote is always added; runs that are empty after
		// trimming are removed below.
		String[] normal = {normalStart, normalEnd};
		normalVector.addElement(normal);

		///now we have vectors containing arrays 
		//that give indeces of substrings
		Vector map = new Vector();
		Vector substringVector = new Vector();
		Vector isQuote = new Vector();
		for(int i = 0; i < normalVector.size(); i++){
			String[] indeces = (String[])normalVector.get(i);
			String substring = string.substring(
				Integer.parseInt(indeces[0]), Integer.parseInt(indeces[1])).trim();
			if(substring.length() > 0){
				substringVector.addElement(substring);
				map.addElement(indeces[0]);
				isQuote.addElement(false);
			}
		}
		for(int i = 0; i < quoteVector.size(); i++){
			String[] indeces = (String[])quoteVector.get(i);
			String substring = string.substring(
				Integer.parseInt(indeces[0]), Integer.parseInt(indeces[1])).trim();
			if(substring.length() > 0){
				substringVector.addElement(substring);
				map.addElement(indeces[0]);
				isQuote.addElement(true);
			}
		}

		String[] retString = new String[substringVector.size()];
		String[] mapString = new String[map.size()];
		Boolean[] isQuoteBoolean = new Boolean[isQuote.size()];
		for(int i = 0; i < retString.length; i++){
			retString[i] = (String)substringVector.get(i);
			mapString[i] = (String)map.get(i);
			isQuoteBoolean[i] = (Boolean)isQuote.get(i);
		}

		///sort by start index.
		for(int i = 0; i < mapString.length - 1; i++){
			for(int j = i + 1; j < mapString.length; j++){
				int ii = Integer.parseInt(mapString[i]);
				int jj = Integer.parseInt(mapString[j]);
				if(jj < ii){
					String tmpi = mapString[i];
					String tmpj = mapString[j];
					mapString[i] = tmpj;
					mapString[j] = tmpi;
					tmpi = retString[i];
					tmpj = retString[j];
					retString[i] = tmpj;
					retString[j] = tmpi;
					Boolean bi = isQuoteBoolean[i];
					Boolean bj = isQuoteBoolean[j];
					isQuoteBoolean[i] = bj;
					isQuoteBoolean[j] = bi;
				}
			}
		}

		for(int i = 0; i < retString.length; i++){
			//unquoted parts are split on whitespace
			if(isQuoteBoolean[i] == false){
				String[] split = retString[i].split("\\s+");
				for(int j = 0; j < split.length; j++){
					tokenVector.addElement(split[j]);
				}
			}
			else
				tokenVector.addElement(retString[i]);
		}
		return tokenVector;
	}
}
