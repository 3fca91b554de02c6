/*
 * Contract for objects that write themselves to a data stream and read themselves back using a
 * caller-given context.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract interface StreamSerializable {
	public abstract void writeTo(DataOutputStream dos) throws IOException;
	public abstract void readFrom(DataInputStream dis,Object context) throws IOException;
}
