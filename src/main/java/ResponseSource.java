/*
 * Content a WebServer handler serves: a body writer, content type and size.
 */
import java.io.OutputStream;

interface ResponseSource {
	void writeTo(OutputStream o);
	String getContentType();
	int getSize();
}
