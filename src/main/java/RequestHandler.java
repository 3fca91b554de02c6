import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

// Used to find out where to send the current request

public class RequestHandler
{
  // Copies everything from one stream to another
  public static void copyStream(InputStream in, OutputStream out)
  {
    final int blen = 4096;
    int len = 1;
    byte barr[] = new byte[blen];

    try
    {
      // A read of 0 bytes keeps looping; only -1 ends the copy.
      while (len >= 0)
      {
        len = in.read(barr, 0, blen);

        if (len > 0)
        {
          out.write(barr, 0, len);
          out.flush();
        }
      }
    }
    catch (IOException e)
    {
      // The error is only printed, so the caller cannot tell that the copy stopped early.
      System.err.println("WebServer Copy Error: " + e);
    }
  }

  // Escapes characters that would end an HTML attribute or a script string
  static String escapeMarkup(String text)
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      // These become numeric references, for example '"' becomes "&#34;", so the value cannot end
      // the attribute or the script string it is placed in.
      if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'' || c == '\\')
        sb.append("&#").append((int) c).append(';');
      else
        sb.append(c);
    }
    return sb.toString();
  }

  // This method is used to process the file uploaded in the "Add attachment"
  // page (/addfile2)

  boolean receiveUpload()
  {
    String line = "";
    String fieldname = "";
    // Name of the uploaded file, without its path
    String filename = "";

    // Length of data read so far...
    int datalen = 0;

    // Offset of next byte to write in lbuff
    int offset = 0;

    // Buffer containing current line being read
    byte lbuff[] = new byte[4096];
    boolean ingetbody = false;
    boolean gotboundary = false;
    boolean gotmime = false;
    boolean gotfilename = false;
    boolean reset = false;
    boolean haveline = false;
    boolean cancelled = false;
    String boundary = "";
    String temp = "";
    String tempfilename = "";
    String content_type = "";
    String filename_fromhttp = "";
    StringBuffer boundarybuff = new StringBuffer();

    ByteArrayOutputStream attachData = new ByteArrayOutputStream();

    BufferedInputStream bin = new BufferedInputStream(input);

    try
    {
      // Read no more than the announced content length
      while (datalen < contentLength)
      {
        // Start over with an empty line buffer
        if (reset == true)
        {
          line = "";
          offset = 0;

          lbuff = new byte[4096];

          reset = false;
          // A reset pass reads no byte; it only clears the line buffer.
          continue;
        }

        // Read one byte from the input stream
        int thiscbyte = bin.read();
        // The byte is counted before the end-of-stream check, so datalen may run one past the
        // bytes received.
        datalen++;

        // End of stream?
        if (thiscbyte == -1)
          break;

        lbuff[offset++] = (byte) thiscbyte;

        // A full buffer is handled as data, without looking for a boundary
        if (offset >= 4090)
        {
          haveline = true;
        }
        else
        {
          // Wait for the end of the line
          if (thiscbyte != '\n')
            continue;

          // The first line of the body is the boundary string
          if (gotboundary == false)
          {
            // The first body line is the boundary; the last two bytes are taken to be CRLF and
            // dropped. The deprecated String constructor widens each byte to a char with a zero
            // high byte.
            boundary = new String(lbuff, 0, 0, offset - 2); // Strip \r\n
            gotboundary = true;
            ingetbody = true;
            haveline = false;
            reset = true;
            continue;
          }

          // Get the line as a String so we can parse it
          if (offset > 1)
            line = new String(lbuff, 0, 0, offset - 2); // Strip '\r\n
          else
            line = new String(lbuff, 0, 0, offset - 1); // Strip '\n'

          // If we reach a boundary like this, we're done
          if (line.startsWith(boundary + "--"))
            break;

          // Otherwise new segment...
          if (line.startsWith(boundary))
          {
            ingetbody = true;
            haveline = false;
            reset = true;
            continue;
          }

          // We are in a segment (file)
          haveline = true;
        }

        // Part header lines arrive here right after a boundary. gotmime keeps the lines after a
        // filename here too, so the Content-Type line is parsed.
        if ( (ingetbody == true && haveline == true) || gotmime == true)
        {
          // After the filename, a line shorter than three characters ends
          // the segment headers and the file data follows
          if (gotmime == true && (line.length() < 3))
          {
            gotmime = false;
            ingetbody = false;
            haveline = false;
            reset = true;
            continue;
          }

          StringTokenizer stok = new StringTokenizer(line, ";");

          while (stok.hasMoreElements())
          {
            temp = stok.nextToken();

            // Get the content type line and store it
            if (temp.toLowerCase().startsWith("content-type:"))
            {
              // Skips "content-type:" (13 chars) plus one space, so "Content-Type: image/png"
              // gives "image/png".
              content_type = temp.substring(14, temp.length());

              gotmime = false;
              break;
            }
            // Get the filename
            else if (temp.indexOf("filename=") > 0)
            {
              // Get the index
              int filename_eq = line.indexOf("filename=\"");
              int filename_end = line.lastIndexOf("\"");

              // Filename as sent by the browser
              filename_fromhttp = line.substring(filename_eq + 10,
                                                 filename_end);

              // Used to strip out the path from a filename and just get the
              // filename.ext
              StringTokenizer pch = new StringTokenizer(filename_fromhttp,
                  "/\\");

              // Keeps only the last path element, so "C:\docs\a.txt" gives "a.txt". A name made
              // only of separators leaves filename unchanged.
              while (pch.hasMoreTokens())
                filename = pch.nextToken();
              gotmime = true;

              continue;
            }
            // Find the name of the field
            else if (temp.indexOf("name=") > 0)
            {
              // ` name="FileObject"` splits into " name=" and "FileObject"; the second token is
              // the field name.
              StringTokenizer ftok = new StringTokenizer(temp, "\"");

              // Then get the field name
              ftok.nextToken();
              fieldname = ftok.nextToken();
            }
          }

          ingetbody = false;
          haveline = false;
          // gotfilename makes the next line be skipped. After the part headers, that line is the
          // blank line before the data.
          gotfilename = true;
          reset = true;
          continue;
        }

        if (gotfilename == true)
        {
          gotfilename = false;
          reset = true;
          continue;
        }
        // Can write FileObject stuff to output stream
        else if (ingetbody == false && haveline == true)
        {
          // Each line is written with its line ending so the file bytes stay intact. The CRLF
          // before the next boundary is written too.
          if (fieldname.equals("FileObject"))
          {
            // Write file data to the buffer
            attachData.write(lbuff, 0, offset);
          }
          else if (fieldname.equalsIgnoreCase("Cancel"))
          {
            cancelled = true;
            break;
          }
          else if (fieldname.equals("tempfilename"))
          {
            // Only the first line holds the value
            if (tempfilename.length() == 0)
            {
              // offset - 1 drops the last byte; the loop below removes any CR or LF that is left.
              tempfilename = new String(lbuff, 0, 0, offset - 1);

              // Get rid of the newline or return that could be returned
              while (tempfilename.endsWith("\n") || tempfilename.endsWith("\r"))
                tempfilename = tempfilename.substring(0, tempfilename.length() - 1);
            }
          }
          reset = true;
        }

      }

      if (cancelled == true)
      {
        return(false);
      }

      // Make sure we actually get something
      if (attachData.size() > 2)
      {
        // without the CRLF that belongs to the boundary after the file
        byte attachmentarray[] = java.util.Arrays.copyOf(attachData.toByteArray(), attachData.size() - 2);

        // Get the hashtable that stores the uploaded files
        Hashtable h = server.getHandlers();

        if (h == null)
          return(false);

        // Get the Attachment object itself
        Attachment at = (Attachment) h.get(tempfilename);

        if (at == null)
          return(false);

        if (!at.storeData(attachmentarray))
          return(false);

        String type = "";
        String subtype = "";

        // Only if we got a MIME type do we create it
        if (content_type.length() > 0)
        {
          // Split the MIME type into two parts
          StringTokenizer mtok = new StringTokenizer(content_type, "/\n\r");

          // Get the type
          type = mtok.nextToken();
          subtype = mtok.nextToken();
        }
        else
        {
          type = "application";
          subtype = "octet-stream";
        }

        // Set the MIME type for the message
        at.setContentType(type, subtype, filename);
        at.addToList();
        return (true);
      }
      else
      {
        WarningDialog.showWarning(server.frame, "Invalid filename or empty file.", null);
        return(false);
      }
    }
    catch (Exception e)
    {
      WarningDialog.showWarning(server.frame, "Error adding attachment.", null);
      System.out.println("Error adding attachment: " + e);
    }
    return(false);
  }

  DataOutputStream output;
  // We need to know how much data to read
  int contentLength;
  String method = "";
  String attachmentId = "";
  String protocol = "";
  String subPath = "";
  String action = "";
  String userAgent = "";
  DataInputStream input;
  WebServer server;

  public RequestHandler(DataInputStream inStream, DataOutputStream outStream,
                        WebServer server)
  {
    input = inStream;
    output = outStream;
    this.server = server;
  }

  String buildHeader(int dataLen, String contentType)
  {
    // Header lines end with a bare "\n"; the empty line ends the header.
    return ("HTTP/1.0 200 OK\nDate: " + new Date().toGMTString() + "\n" +
            "Server: NetMail Java Web Server/1.0\n" +
            "MIME-version: 1.0\n" + "Content-type: " + contentType + "\n" +
            "Content-length: " + dataLen + "\n\n");
  }

  public void serve() throws Exception
  {
    // Reads the headers into private variables
    readHeaders();

    // Any action should be handled now
    String copyAction = action;

    // action is cleared, so only copyAction drives this request.
    action = "";

    // Body of the document, by default a page that closes its window
    String body = "<HTML><HEAD><SCRIPT LANGUAGE=\"Javascript\">window.close();</SCRIPT></HEAD></HTML>\n";

    try
    {
      if (method.equalsIgnoreCase("POST"))
      {
        // The upload result is not used. A POST always gets the page that closes its window.
        receiveUpload();
      }
      else if (method.equalsIgnoreCase("GET"))
      {
        if (copyAction.equals("view"))
        {
          Hashtable h = server.getHandlers();

          if (h == null)
          {
            server.frame.alert("Error (1) while trying to add or view attachment.");
            System.out.println("Error (1) add/view");
            return;
          }

          // Find the object and serve it out
          if (h.containsKey(attachmentId))
          {
            ResponseSource rso = (ResponseSource) h.get(attachmentId);
            String head = buildHeader(rso.getSize(), rso.getContentType());
            copyStream(new StringBufferInputStream(head), output);
            rso.writeTo(output);
            return;
          }
          else
          {
            server.frame.alert("Error (2) while trying to add or view attachment.");
            System.out.println("Error (2) add/view");
            return;
          }
        }
        else if (copyAction.equals("addfile1"))
        {
          // MSIE 3 on NT is sent to a separate form page (/addfile5)
          if (userAgent.indexOf("MSIE 3") > 0 && userAgent.indexOf("NT") > 0)
          {

            body =
                "<SCRIPT LANGUAGE=\"Javascript\">\n" +
                "formWin = window.open(\"http://localhost:" +
                server.getPort() + "/addfile5=" + escapeMarkup(attachmentId) + "\", \"formWin\", " +
                "\"width=510,height=125,resizable=no,scrollbars=no\");\n" +
                "history.back();\n" +
                "</SCRIPT>\n";
          }

          // Other browsers get the attach file form written by JavaScript
          else
          {
            body =
                "\n<HTML>" +
                "<HEAD><SCRIPT LANGUAGE=\"Javascript\">" +
                "\nformWin = window.open(\"\", \"formWin\", \"width=510,height=125,resizable=no,scrollbars=no\");" +
                "\nformWin.document.open();" +
                "\nformWin.document.write(\"<HTML><HEAD><TITLE>Select File Attachment</TITLE></HEAD>\\n\");" +
                "\nformWin.document.write(\"<BODY BGCOLOR=\\\"#ffffff\\\" TEXT=\\\"#000000\\\">\\n\");" +
                "\nformWin.document.write(\"<FORM ENCTYPE=\\\"multipart/form-data\\\" METHOD=POST ACTION=\\\"http://localhost:" +
                server.getPort() + "/addfile2\\\">" + "\");" +
                "\nformWin.document.write(\"" +
                "<FONT FACE=helvetica>Select a file to attach to the message:<BR></FONT>" +
                "\\n" + "\");" +
                "\nformWin.document.write(\"" +
                "<INPUT TYPE=FILE NAME=FileObject SIZE=40>" +
                "\\n" + "\");" +
                "\nformWin.document.write(\"" +
                "<P><CENTER><FONT FACE=helvetica><INPUT TYPE=SUBMIT NAME=Ok VALUE=OK>" +
                "\\n" + "\");" +
                "\nformWin.document.write(\"" +
                "<INPUT TYPE=SUBMIT NAME=Cancel VALUE=Cancel></CENTER>" +
                "\\n" + "\");" +
                // Store the tempfile name
                "\nformWin.document.write(\"" +
                "<INPUT TYPE=HIDDEN NAME=tempfilename VALUE=" +
                // Fun quotes
                "\\\"" + escapeMarkup(attachmentId) + "\\\">\\n" + "\");" +
                "\nformWin.document.write(\"" +
                "</FORM>\\n" + "\");" +
                "\nformWin.document.write(\"" +
                "</BODY></HTML>\\n\");\n" +
                "formWin.document.close();\n" +
                "history.back();\n" +
                // Hack to "refresh" Netscape
                "if (navigator.appName == \"Netscape\") location.replace(\"javascript:location\");" +
                "</SCRIPT></HEAD><BODY BGCOLOR=\"#ffffff\" TEXT=\"#000000\"></BODY></HTML>\n";
          }

        }
        // Plain form page, an alternative to the JavaScript form above
        else if (copyAction.equals("addfile5"))
        {
          body =
              "<HTML>" +
              "<HEAD><TITLE>Select File Attachment</TITLE></HEAD>" +
              "<BODY BGCOLOR=\"#ffffff\" TEXT=\"#000000\">\n" +
              "<FORM ENCTYPE=\"multipart/form-data\" METHOD=POST ACTION=\"http://localhost:" +
              server.getPort() + "/addfile2\">\n" + "<FONT FACE=helvetica>Select a file to attach to the message:<BR></FONT>" +
              "\n" +
              "<INPUT TYPE=FILE NAME=FileObject SIZE=40>" + "\n" +
              "<P><CENTER><FONT FACE=helvetica><INPUT TYPE=SUBMIT NAME=Ok VALUE=OK>" + "\n" +
              "<INPUT TYPE=SUBMIT NAME=Cancel VALUE=Cancel></CENTER>" + "\n" +
              // Store the tempfile name
              "<INPUT TYPE=HIDDEN NAME=tempfilename VALUE=" +
              "\"" + escapeMarkup(attachmentId) + "\"></FORM></BODY></HTML>\n";

        }
      }

      // Common output for the POST and GET methods
      String head = buildHeader(body.length(), "text/html");
      copyStream(new StringBufferInputStream(head), output);
      copyStream(new StringBufferInputStream(body), output);
      return;
    }
    catch (Exception e)
    {
      server.frame.alert("Error (3) while trying to add or view attachment.");
      System.out.println("Error (3) add/view: " + e);
      return;
    }
  }

  // Reads the information into private variables about the request
  // (ie. what method, length etc.) Must be called before serve();

  void readHeaders()
  {
    String line = "";
    int iterations = 0;

    try
    {
      // Header ends with an empty line

      while (true)
      {
        StringTokenizer stok;

        try
        {
          // readLine ends a line at CR, LF or CRLF.
          line = input.readLine();

          // End of stream or end of the header
          if (line == null || line.length() == 0)
            break;

          stok = new StringTokenizer(line);
        }
        catch (Exception e)
        {
          break;
        }

        while (stok.hasMoreElements())
        {
          String thistoken = stok.nextToken();

          // The method (either POST or GET)
          if (thistoken.equalsIgnoreCase("GET") ||
              thistoken.equalsIgnoreCase("POST"))
          {
            method = thistoken;
            String pathstring = stok.nextToken();

            // Which page is it?
            if (pathstring.startsWith("/addfile1"))
            {
              action = "addfile1";

              // Skips "/addfile1" and one separator char, so "/addfile1/abc" gives "abc". A path
              // of exactly "/addfile1" throws here, and header reading stops through the outer
              // catch.
              String rawsub = pathstring.substring(10);
              StringTokenizer slashtok = new StringTokenizer(rawsub, "/");

              // attachment name (same as the temp filename)
              attachmentId = slashtok.nextToken();
              slashtok = null;
            }
            else if (pathstring.startsWith("/addfile2"))
            {
              action = "addfile2";
            }
            else if (pathstring.startsWith("/addfile5"))
            {
              action = "addfile5";
              // "/addfile5=abc" gives "abc", the form used in the window.open URL above.
              attachmentId = pathstring.substring(10);
            }
            else
            {
              action = "view";
              StringTokenizer slashtok = new StringTokenizer(pathstring, "/");

              // attachment name (same as the temp filename)
              attachmentId = slashtok.nextToken();

              // The sub-path
              if (slashtok.hasMoreElements())
              {
                subPath = slashtok.nextToken();
              }
              slashtok = null;
            }
            // HTTP protocol
            protocol = stok.nextToken();
          }
          // Content length
          else if (thistoken.equalsIgnoreCase("Content-length:"))
          {
            // A value that is not a number throws and ends header reading. contentLength then
            // keeps its earlier value, 0 by default, so no body is read.
            contentLength = Integer.parseInt(stok.nextToken());
          }
          // Browser identification
          else if (thistoken.equalsIgnoreCase("User-Agent:"))
          {
            userAgent = line;
          }
        }

        // Too long?
        if (iterations++ > 30)
        {
          throw new Exception("caught in loop");
        }

      }

    }
    catch (Exception e)
    {
      System.out.println("WebServer Header Error: " + e);
    }
  }
}
