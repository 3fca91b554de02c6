/**
 * A block of count consecutive rows from start sharing one value.
 */
class Run {
	int count;
	int value;
	int start;

	public String toString() {
		return "[" + start + ", " + count + ", " + value + "]";
	}

	public Run(int start, int count, int value) {
		this.start = start;
		this.count = count;
		this.value = value;
	}
}
