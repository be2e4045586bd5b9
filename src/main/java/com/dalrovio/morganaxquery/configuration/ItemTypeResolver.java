/*
 * Looks up the sequence type that belongs to an item type name.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxpath.type.SequenceType;

import javax.xml.namespace.QName;

public interface ItemTypeResolver {

	SequenceType resolveItemType(QName itemTypeName);
}
