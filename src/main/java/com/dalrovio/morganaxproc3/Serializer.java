/*
 * Serializes an XdmSequence with a fixed set of serializer options, either to a stream, to bytes
 * or to a string decoded in the configured encoding. The byte and string forms build on the stream
 * form through an in-memory buffer, and they report errors as XPathException.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Some patterns to serialize documents ...
 * 
 */
public class Serializer {

  /**
   * Fixed at construction; every serialize call uses these options, with no per-call overrides.
   */
  private final SerializerOptions theOptions;
  
  public Serializer() {
    this(SerializerOptions.DEFAULT_VALUES);
  }
  
  /**
   * Package-private, so code outside this package can only get the default options.
   */
  Serializer(SerializerOptions options) {
    theOptions = options;
  }

  public String serializeToString(XdmSequence value)
      throws XPathException {
    try {
      // Bytes are decoded with the same encoding option the serializer wrote them in, so the text
      // round-trips. An encoding Java does not know becomes SESU0007.
      return new String(serializeToBytes(value),theOptions.get(SerializerOptions.Options.encoding));
    } catch (UnsupportedEncodingException e) {
      throw new XPathException(XPathException.ExceptionCode.SESU0007,"Unknown encoding '" + e.getMessage() + "'.");
    }
  }

  public byte[] serializeToBytes(XdmSequence value)
      throws XPathException {
    try {
      var baos = new ByteArrayOutputStream();
      this.serialize(value, baos);
      return baos.toByteArray();
    } catch (XPathException e) {
      throw e;
    } catch (Exception e) {
      throw new XPathException(XPathException.ExceptionCode.SENR0001, e.getMessage()); 
    }
  }

  public void serialize(XdmSequence value, OutputStream out)
      throws XPathException, IOException {
    // Very Basic means: No overrides
    value.serialize(out,theOptions);

  }

  /**
   * Shortcut that uses the default options.
   */
  public static byte[] ToBytesSerializer(XdmSequence value) throws XPathException {
    var serializer = new Serializer();
    return serializer.serializeToBytes(value);
  }

}
