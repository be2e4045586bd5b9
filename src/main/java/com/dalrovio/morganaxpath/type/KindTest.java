package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

/*
 * This abstract class can be extended by classes which can test node-values.
 */

public abstract class KindTest implements ItemType
{

	/**
	 * Receives only ModelNode values, because matches filters out everything else.
	 */
	public abstract boolean test(ModelNode value) throws XPathException;

	/**
	 * Returns a string representation of the KindTest, to be used in tracing
	 * and diagnostic messages.
	 */

	public abstract String dump();

	/**
	 * Final, so every kind test rejects non-node items the same way without calling test.
	 */
	@Override
	public final boolean matches(XdmItem item) throws XPathException
	{
		if (item instanceof ModelNode)
		{
			return test((ModelNode) item);
		}
		else
		{
			return false;
		}
	}

}
