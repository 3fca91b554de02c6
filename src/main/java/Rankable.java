/**
 * Declares one method, rank, returning an integer for a given object.
 */
public interface Rankable {

    int rank(Object o);
}
