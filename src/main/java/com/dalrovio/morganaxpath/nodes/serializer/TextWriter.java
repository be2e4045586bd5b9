/*
 * Describes an output writer's target encoding and which characters it must escape.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import java.nio.charset.Charset;

public interface TextWriter {

    public boolean needsEscaping(char c);

    public XdmSerializer.SUPPORTED_ENCODING getEncoding();

    public String getEncodingString();

    public Charset getCharSet();

}
