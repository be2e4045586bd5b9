package com.dalrovio.morganaxpath.nodes;

import org.xml.sax.InputSource;

/** Input source handed out by NodeModelSource, which reads from its node instead. */
class XdmInputSource extends InputSource {

}
