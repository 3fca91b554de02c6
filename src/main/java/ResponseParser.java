/** Reads the tokens of one IMAP server response line.
	The ImapMonitor has already inlined the literals: "{n}" is directly followed by the n characters.
	Every read past the end of the line and every unexpected token throws an IllegalArgumentException.
*/
class ResponseParser
{
	/** the response line */
	String line;

	/** current read position in the line */
	int pos = 0;

	/** whether the last token was a quoted string or a literal */
	boolean quoted;

	ResponseParser(String line)
	{	this.line = line;
	}

/** Make an IMAP quoted string for a command */
	static String quote(String text)
	{	StringBuffer buffer = new StringBuffer(text.length() + 2);
		buffer.append('"');
		for (int i = 0; i < text.length(); i++)
		{	char c = text.charAt(i);
			if (c == '"' || c == '\\')
				buffer.append('\\');
			buffer.append(c);
		}
		buffer.append('"');
		return buffer.toString();
	}

/** Read the next token, it must equal the word ignoring case */
	void expect(String word)
	{	String token = readWord();
		if (!token.equalsIgnoreCase(word))
			throw new IllegalArgumentException("expected " + word + " instead of " + token);
	}

/** Skip the white space, return the next character without reading it, or '\0' at the end */
	char peekChar()
	{	while (pos < line.length() && " \t\r\n".indexOf(line.charAt(pos)) != -1)
			pos++;
		if (pos >= line.length())
			return '\0';
		return line.charAt(pos);
	}

/** Read the next token: "(", ")" and "\" alone, the content of a quoted string or literal, or an atom */
	String readWord()
	{	char c = peekChar();
		quoted = false;
		if (pos >= line.length())
			throw new IllegalArgumentException("unexpected end of response");

		if (c == '(' || c == ')' || c == '\\')
		{	pos++;
			return String.valueOf(c);
		}

		if (c == '"')
		{	StringBuffer buffer = new StringBuffer();
			pos++;
			while (true)
			{	if (pos >= line.length())
					throw new IllegalArgumentException("unterminated quoted string");
				c = line.charAt(pos++);
				if (c == '"')
					break;
				if (c == '\\')
				{	if (pos >= line.length())
						throw new IllegalArgumentException("unterminated quoted string");
					c = line.charAt(pos++);
				}
				buffer.append(c);
			}
			quoted = true;
			return buffer.toString();
		}

		if (c == '{')
		{	int end = line.indexOf('}', pos);
			if (end == -1)
				throw new IllegalArgumentException("unterminated literal size");
			int length = Integer.parseInt(line.substring(pos + 1, end));
			if (length < 0 || end + 1 + length > line.length())
				throw new IllegalArgumentException("literal of " + length + " characters is cut short");
			pos = end + 1 + length;
			quoted = true;
			return line.substring(end + 1, pos);
		}

		int start = pos;
		while (pos < line.length() && " \t\r\n()\"".indexOf(line.charAt(pos)) == -1)
			pos++;
		return line.substring(start, pos);
	}

/** Read a number, anything else (such as NIL) throws */
	int readNumber()
	{	return Integer.parseInt(readWord());	// a NumberFormatException is an IllegalArgumentException
	}

/** Read a quoted string, literal or atom; NIL comes back as "NIL" */
	String readString()
	{	String word = readWord();
		if (!quoted && word.length() == 1 && "()\\".indexOf(word) != -1)
			throw new IllegalArgumentException("expected a string instead of " + word);
		return word;
	}

/** Read a string like readString, an unquoted NIL gives null */
	String readNil()
	{	String word = readString();
		if (!quoted && word.equalsIgnoreCase("NIL"))
			return null;
		return word;
	}
}
