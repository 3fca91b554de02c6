/**
 * Supplies the text and sort order for each column of a message table, where every cell in a row
 * holds the same MailMessage and the column number picks the field shown. compare reuses the cell
 * text for the cached, address and subject columns, and compares raw numbers, status and dates for
 * the others. The altMode field is set from outside and switches the address column between sender
 * and recipient.
 */
class MessageListModel extends HeaderedGrid {
	int altMode;

	String columnText(int column, MailMessage message) {
		try {

			switch (column) {
			case 1:
				// A trailing asterisk marks a message that has parts.
				return Integer.toString(message.number())
						+ (message.parts.size() > 0 ? "*" : "");
			case 2:
				return MailMessage.flagNames[message.getStatus()];
			case 3:
				// "C" marks a cached message: its body is loaded or it has no text part to load.
				return ((message.bodyLoaded || message.textPartId.length() == 0) ? "C"
						: "");
			case 4:
				if (altMode == 0) {
					if (message.from == null)
						return "";
					else
						return message.from.formatWithFlags(true, false, true);
				} else {
					if (message.to == null)
						return "";
					else
						return message.to.formatWithFlags(true, false, true);
				}
			case 5:
				int size = message.size;

				// Sizes above 500 show as kilobytes with one decimal, for example 600 gives "0.6K"
				// and 1234 gives "1.2K"; 123456 builds "123.4", which is over four characters, so
				// two are cut to give "123K"; 123456789 builds "123456.7", is cut to "123456", is
				// still too long, and shows "big".
				if (size > 500) {
					String sizeString = (size > 1000 ? Integer.toString(size
							/ 1000) : "0")
							+ ".";
					sizeString += Integer.toString(size % 1000 / 100);
					if (sizeString.length() > 4)
						sizeString = sizeString.substring(0,
								sizeString.length() - 2);
					if (sizeString.length() > 4)
						return "big";
					else
						return sizeString + "K";
				}
				return Integer.toString(size);
			case 6:
				return message.dateText;
			case 7:
				if (message.subject == null)
					return "";
				return message.subject;
			}
		} catch (NullPointerException e) {
			// A null field met while building the text leaves the cell blank instead of failing
			// the paint.
			return "";
		}
		return "";
	}

	public int compare(Object m1, Object m2, int col) {
		MailMessage msg1 = (MailMessage) m1;
		MailMessage msg2 = (MailMessage) m2;
		switch (col) {
		case 1:
			return (msg1.number() - msg2.number());
		case 2:
			return msg1.getStatus() - msg2.getStatus();
		case 3:
			return columnText(col, msg1).compareTo(columnText(col, msg2));
		case 4:
			return columnText(col, msg1).toLowerCase().compareTo(
					columnText(col, msg2).toLowerCase());
		case 5:
			return (msg1.size - msg2.size);
		case 6:
			// A message without a date is placed before the other message.
			if (msg1.date == null)
				return -1;
			if (msg2.date == null)
				return 1;
			if (msg1.date.before(msg2.date))
				return -1;
			else if (msg1.date.after(msg2.date))
				return 1;
			else
				return 0;
		case 7:
			String subject1 = columnText(col, msg1).toLowerCase();
			String subject2 = columnText(col, msg2).toLowerCase();
			// A leading "re: " is dropped so replies sort beside their originals, and equal
			// subjects fall back to date order.
			if (subject1.startsWith("re: "))
				subject1 = subject1.substring(4);
			if (subject2.startsWith("re: "))
				subject2 = subject2.substring(4);
			int sign = subject1.compareTo(subject2);
			if (sign != 0)
				return sign;
			// compare by date
			return compare(m1, m2, 6);
		}
		return 0;
	}

	MessageListModel(int rows, int columns) {
		super(rows, columns);
	}

	public String getCellText(int column, int row) {
		// Every column of a row holds the same message, so only the column decides which text is
		// returned.
		return columnText(column, (MailMessage) getCell(column, row));
	}
}
