/*
 * Attaches a properties map to XML Schema atomic values by rewrapping each value in a subclass of
 * its own atomic type that also implements XdmItemWithProperties. makeValue is the single entry
 * point: it checks the value's runtime type through an ordered if-else chain and builds the
 * matching inner wrapper from the original value and the map. Each inner wrapper keeps the map in
 * a final field and returns it unchanged from getProperties, so the result still behaves as the
 * original atomic type while carrying the map. The wrappers are non-static inner classes, so each
 * instance is bound to the factory that created it.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Byte;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XS_ENTITY;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_ID;
import com.dalrovio.morganaxdm.XS_IDREF;
import com.dalrovio.morganaxdm.XS_Int;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Long;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_NMTOKEN;
import com.dalrovio.morganaxdm.XS_Name;
import com.dalrovio.morganaxdm.XS_NormalizedString;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_Short;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XS_Token;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_gDay;
import com.dalrovio.morganaxdm.XS_gMonth;
import com.dalrovio.morganaxdm.XS_gMonthDay;
import com.dalrovio.morganaxdm.XS_gYear;
import com.dalrovio.morganaxdm.XS_gYearMonth;
import com.dalrovio.morganaxdm.XS_hexBinary;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XS_negativeInteger;
import com.dalrovio.morganaxdm.XS_nonNegativeInteger;
import com.dalrovio.morganaxdm.XS_nonPositiveInteger;
import com.dalrovio.morganaxdm.XS_positiveInteger;
import com.dalrovio.morganaxdm.XS_unsignedByte;
import com.dalrovio.morganaxdm.XS_unsignedInt;
import com.dalrovio.morganaxdm.XS_unsignedLong;
import com.dalrovio.morganaxdm.XS_unsignedShort;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxdm.XdmSequence;

public class JSONValueFactory {

  /**
   * Package-private, so only code in this package can create a factory. It holds no state, but an
   * instance is still required because the wrapper classes are non-static inner classes and can
   * only be constructed through an enclosing factory.
   */
  JSONValueFactory() {
  }

  /**
   * Returns a wrapper of the same atomic kind as xv whose getProperties answers with properties.
   * If no branch matches it returns the empty sequence, and the properties are dropped. Only the
   * first matching test applies, so the order of the tests decides which wrapper a value gets. A
   * null xv fails at the first test with a NullPointerException, while a null properties map is
   * passed through and later returned by getProperties.
   */
  public XdmSequence makeValue(XS_AnyAtomicType xv, Map properties) {

    // Strings are matched by exact type name rather than by instanceof, so only a value whose type
    // name equals XS_String.TypeName goes here. A value of any other type, even one whose class
    // extends XS_String, falls through to the later tests, such as those for tokens, names and
    // normalized strings.
    if (xv.getTypeName().equals(XS_String.TypeName)) {
      return new XS_StringWithProperties((XS_String) xv, properties);
    } else if (xv instanceof XS_Boolean) {
      return new XSBooleanWithProperties((XS_Boolean) xv, properties);
    } else if (xv instanceof XS_Double) {
      return new XSDoubleWithProperties((XS_Double) xv, properties);
    } else if (xv instanceof XS_AnyURI) {
      return new XSAnyURIWithProperties((XS_AnyURI) xv, properties);
    } else if (xv instanceof XS_QName) {
      return new XSQNameWithProperties((XS_QName) xv, properties);
    } else if (xv instanceof XS_UntypedAtomic) {
      return new XSUntypedAtomicWithProperties((XS_UntypedAtomic) xv, properties);
    } else if (xv instanceof XS_DateTime) {
      return new XSDateTimeWithProperties((XS_DateTime) xv, properties);
    } else if (xv instanceof XS_Date) {
      return new XSDateWithProperties((XS_Date) xv, properties);
    } else if (xv instanceof XS_Time) {
      return new XSTimeWithProperties((XS_Time) xv, properties);
    } else if (xv instanceof XS_yearMonthDuration) {
      return new XSyearMonthDurationWithProperties((XS_yearMonthDuration) xv, properties);
    } else if (xv instanceof XS_dayTimeDuration) {
      return new XSdayTimeDurationWithProperties((XS_dayTimeDuration) xv, properties);
    } else if (xv instanceof XS_Duration) {
      return new XSDurationWithProperties((XS_Duration) xv, properties);
    } else if (xv instanceof XS_Float) {
      return new XSFloatWithProperties((XS_Float) xv, properties);
    } else if (xv instanceof XS_positiveInteger) {
      return new XSpositiveIntegerWithProperties((XS_positiveInteger) xv, properties);
    } else if (xv instanceof XS_unsignedByte) {
      return new XSunsignedByteWithProperties((XS_unsignedByte) xv, properties);
    } else if (xv instanceof XS_unsignedShort) {
      return new XSunsignedShortWithProperties((XS_unsignedShort) xv, properties);
    } else if (xv instanceof XS_unsignedInt) {
      return new XSunsignedIntWithProperties((XS_unsignedInt) xv, properties);
    } else if (xv instanceof XS_unsignedLong) {
      return new XSunsignedLongWithProperties((XS_unsignedLong) xv, properties);
    } else if (xv instanceof XS_nonNegativeInteger) {
      return new XSnonNegativeIntegerWithProperties((XS_nonNegativeInteger) xv, properties);
    } else if (xv instanceof XS_Byte) {
      return new XSByteWithProperties((XS_Byte) xv, properties);
    } else if (xv instanceof XS_Short) {
      return new XSShortWithProperties((XS_Short) xv, properties);
    } else if (xv instanceof XS_Int) {
      return new XSIntWithProperties((XS_Int) xv, properties);
    } else if (xv instanceof XS_Long) {
      return new XSLongWithProperties((XS_Long) xv, properties);
    } else if (xv instanceof XS_negativeInteger) {
      return new XSnegativeIntegerWithProperties((XS_negativeInteger) xv, properties);
    } else if (xv instanceof XS_nonPositiveInteger) {
      return new XSnonPositiveIntegerWithProperties((XS_nonPositiveInteger) xv, properties);
    } else if (xv instanceof XS_Integer) {
      return new XSIntegerWithProperties((XS_Integer) xv, properties);
    } else if (xv instanceof XS_Decimal) {
      return new XSDecimalWithProperties((XS_Decimal) xv, properties);
    } else if (xv instanceof XS_gYearMonth) {
      return new XSgYearMonthWithProperties((XS_gYearMonth) xv, properties);
    } else if (xv instanceof XS_gYear) {
      return new XSgYearWithProperties((XS_gYear) xv, properties);
    } else if (xv instanceof XS_gMonthDay) {
      return new XSgMonthDayWithProperties((XS_gMonthDay) xv, properties);
    } else if (xv instanceof XS_gDay) {
      return new XSgDayWithProperties((XS_gDay) xv, properties);
    } else if (xv instanceof XS_gMonth) {
      return new XSgMonthWithProperties((XS_gMonth) xv, properties);
    } else if (xv instanceof XS_base64Binary) {
      return new XSbase64BinaryWithProperties((XS_base64Binary) xv, properties);
    } else if (xv instanceof XS_hexBinary) {
      return new XShexBinaryWithProperties((XS_hexBinary) xv, properties);
    } else if (xv instanceof XS_ENTITY) {
      return new XSEntityWithProperties((XS_ENTITY) xv, properties);
    } else if (xv instanceof XS_IDREF) {
      return new XSIDREFWithProperties((XS_IDREF) xv, properties);
    } else if (xv instanceof XS_ID) {
      return new XSIDWithProperties((XS_ID) xv, properties);
    } else if (xv instanceof XS_NCName) {
      return new XSNCNameWithProperties((XS_NCName) xv, properties);
    } else if (xv instanceof XS_Name) {
      return new XSNameWithProperties((XS_Name) xv, properties);
    } else if (xv instanceof XS_NMTOKEN) {
      return new XSNMTOKENWithProperties((XS_NMTOKEN) xv, properties);
    } else if (xv instanceof XS_language) {
      return new XSlanguageWithProperties((XS_language) xv, properties);
    } else if (xv instanceof XS_Token) {
      return new XSTokenWithProperties((XS_Token) xv, properties);
    } else if (xv instanceof XS_NormalizedString) {
      return new XSNormalizedStringWithProperties((XS_NormalizedString) xv, properties);
    } else {
      return EmptySequence.EmptySequence;
    }
  }

  /**
   * Built by makeValue for any XS_Boolean value. Because it extends XS_Boolean, instanceof
   * XS_Boolean checks on the result still succeed, and callers reach the map by testing for
   * XdmItemWithProperties.
   */
  class XSBooleanWithProperties extends XS_Boolean implements XdmItemWithProperties {

    /**
     * Held by reference exactly as given; the wrapper makes no copy, so the map object is shared
     * with the caller of makeValue.
     */
    private final Map theProperties;

    /**
     * Public, but as an inner class it can only be constructed through an enclosing
     * JSONValueFactory instance.
     */
    public XSBooleanWithProperties(XS_Boolean xsb, Map theProperties) {
      super(xsb);
      this.theProperties = theProperties;
    }

    /**
     * Returns the stored map unchanged, which is null if makeValue was given null.
     */
    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Double values. Its test comes before the float, integer and decimal tests, so an
   * XS_Double instance never reaches a numeric branch further down.
   */
  class XSDoubleWithProperties extends XS_Double implements XdmItemWithProperties {

    private final Map theProperties;

    public XSDoubleWithProperties(XS_Double xsd, Map theProperties) {
      super(xsd);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_AnyURI values. Like the other wrappers it adds only the map field and getProperties,
   * so all other behavior is inherited from XS_AnyURI.
   */
  class XSAnyURIWithProperties extends XS_AnyURI implements XdmItemWithProperties {

    private final Map theProperties;

    public XSAnyURIWithProperties(XS_AnyURI uri, Map theProperties) {
      super(uri);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_QName values. The original QName is handed to the base constructor, and the wrapper
   * adds nothing beyond the final map field.
   */
  class XSQNameWithProperties extends XS_QName implements XdmItemWithProperties {

    private final Map theProperties;

    public XSQNameWithProperties(XS_QName name, Map theProperties) {
      super(name);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Unlike the other wrappers, this one builds its base value from the original's string value
   * rather than from the XS_UntypedAtomic object. Only what getStringValue returns carries over to
   * the wrapper.
   */
  class XSUntypedAtomicWithProperties extends XS_UntypedAtomic implements XdmItemWithProperties {

    private final Map theProperties;

    public XSUntypedAtomicWithProperties(XS_UntypedAtomic atomic, Map theProperties) {
      super(atomic.getStringValue());
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_DateTime values. Its test precedes the XS_Date and XS_Time tests, so a date-time is
   * wrapped here even if its class extends either of those.
   */
  class XSDateTimeWithProperties extends XS_DateTime implements XdmItemWithProperties {

    private final Map theProperties;

    public XSDateTimeWithProperties(XS_DateTime time, Map theProperties) {
      super(time);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Date values that reached the date test, meaning they were not already caught as
   * XS_DateTime.
   */
  class XSDateWithProperties extends XS_Date implements XdmItemWithProperties {

    private final Map theProperties;

    public XSDateWithProperties(XS_Date date, Map theProperties) {
      super(date);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Time values. The original is passed to super and the map is stored alongside it.
   */
  class XSTimeWithProperties extends XS_Time implements XdmItemWithProperties {

    private final Map theProperties;

    public XSTimeWithProperties(XS_Time time, Map theProperties) {
      super(time);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Produced only when the value is an XS_yearMonthDuration, which is tested ahead of the general
   * duration case.
   */
  class XSyearMonthDurationWithProperties extends XS_yearMonthDuration implements XdmItemWithProperties {

    private final Map theProperties;

    public XSyearMonthDurationWithProperties(XS_yearMonthDuration duration, Map theProperties) {
      super(duration);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps day-time durations, the second of the two duration subtypes checked before XS_Duration.
   */
  class XSdayTimeDurationWithProperties extends XS_dayTimeDuration implements XdmItemWithProperties {

    private final Map theProperties;

    public XSdayTimeDurationWithProperties(XS_dayTimeDuration duration, Map theProperties) {
      super(duration);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps values that are XS_Duration but matched neither duration subtype test, so the result is
   * typed as the general duration.
   */
  class XSDurationWithProperties extends XS_Duration implements XdmItemWithProperties {

    private final Map theProperties;

    public XSDurationWithProperties(XS_Duration duration, Map theProperties) {
      super(duration);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Float values. Float is tested after all the date, time and duration kinds and before
   * every integer and decimal test.
   */
  class XSFloatWithProperties extends XS_Float implements XdmItemWithProperties {

    private final Map theProperties;

    public XSFloatWithProperties(XS_Float xsf, Map theProperties) {
      super(xsf);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_positiveInteger values, the first integer kind tested. A positive integer is
   * therefore never handed to the nonNegativeInteger or XS_Integer wrapper.
   */
  class XSpositiveIntegerWithProperties extends XS_positiveInteger implements XdmItemWithProperties {

    private final Map theProperties;

    public XSpositiveIntegerWithProperties(XS_positiveInteger integer, Map theProperties) {
      super(integer);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_unsignedByte values, which are checked before the wider unsigned types.
   */
  class XSunsignedByteWithProperties extends XS_unsignedByte implements XdmItemWithProperties {

    private final Map theProperties;

    public XSunsignedByteWithProperties(XS_unsignedByte xsb, Map theProperties) {
      super(xsb);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_unsignedShort values that were not caught by the unsigned-byte test.
   */
  class XSunsignedShortWithProperties extends XS_unsignedShort implements XdmItemWithProperties {

    private final Map theProperties;

    public XSunsignedShortWithProperties(XS_unsignedShort xss, Map theProperties) {
      super(xss);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_unsignedInt values; its test sits between the short and long unsigned tests.
   */
  class XSunsignedIntWithProperties extends XS_unsignedInt implements XdmItemWithProperties {

    private final Map theProperties;

    public XSunsignedIntWithProperties(XS_unsignedInt xsi, Map theProperties) {
      super(xsi);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_unsignedLong values, the last unsigned test before the nonNegativeInteger test.
   */
  class XSunsignedLongWithProperties extends XS_unsignedLong implements XdmItemWithProperties {

    private final Map theProperties;

    public XSunsignedLongWithProperties(XS_unsignedLong xsl, Map theProperties) {
      super(xsl);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_nonNegativeInteger values that matched none of the positive or unsigned tests above.
   */
  class XSnonNegativeIntegerWithProperties extends XS_nonNegativeInteger implements XdmItemWithProperties {

    private final Map theProperties;

    public XSnonNegativeIntegerWithProperties(XS_nonNegativeInteger integer, Map theProperties) {
      super(integer);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Byte values, the first of the signed fixed-size kinds, which is tested before short,
   * int and long.
   */
  class XSByteWithProperties extends XS_Byte implements XdmItemWithProperties {

    private final Map theProperties;

    public XSByteWithProperties(XS_Byte xsb, Map theProperties) {
      super(xsb);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Short values not already claimed by the byte test.
   */
  class XSShortWithProperties extends XS_Short implements XdmItemWithProperties {

    private final Map theProperties;

    public XSShortWithProperties(XS_Short xss, Map theProperties) {
      super(xss);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Int values; its test follows byte and short and precedes long.
   */
  class XSIntWithProperties extends XS_Int implements XdmItemWithProperties {

    private final Map theProperties;

    public XSIntWithProperties(XS_Int xsi, Map theProperties) {
      super(xsi);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Long values, the widest signed fixed-size kind, tested before the negative and
   * general integer cases.
   */
  class XSLongWithProperties extends XS_Long implements XdmItemWithProperties {

    private final Map theProperties;

    public XSLongWithProperties(XS_Long xsl, Map theProperties) {
      super(xsl);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_negativeInteger values. It is tested before XS_nonPositiveInteger, so a negative
   * integer keeps its narrower wrapper.
   */
  class XSnegativeIntegerWithProperties extends XS_negativeInteger implements XdmItemWithProperties {

    private final Map theProperties;

    public XSnegativeIntegerWithProperties(XS_negativeInteger integer, Map theProperties) {
      super(integer);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_nonPositiveInteger values that were not negative-integer instances.
   */
  class XSnonPositiveIntegerWithProperties extends XS_nonPositiveInteger implements XdmItemWithProperties {

    private final Map theProperties;

    public XSnonPositiveIntegerWithProperties(XS_nonPositiveInteger integer, Map theProperties) {
      super(integer);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps any XS_Integer value that matched none of the named integer subtypes tested above it in
   * makeValue.
   */
  class XSIntegerWithProperties extends XS_Integer implements XdmItemWithProperties {

    private final Map theProperties;

    public XSIntegerWithProperties(XS_Integer integer, Map theProperties) {
      super(integer);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps values that are XS_Decimal instances but not instances of any integer class tested
   * earlier.
   */
  class XSDecimalWithProperties extends XS_Decimal implements XdmItemWithProperties {

    private final Map theProperties;

    public XSDecimalWithProperties(XS_Decimal decimal, Map theProperties) {
      super(decimal);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_gYearMonth values, the first of the partial-date kinds tested.
   */
  class XSgYearMonthWithProperties extends XS_gYearMonth implements XdmItemWithProperties {

    private final Map theProperties;

    public XSgYearMonthWithProperties(XS_gYearMonth month, Map theProperties) {
      super(month);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_gYear values that did not match the gYearMonth test.
   */
  class XSgYearWithProperties extends XS_gYear implements XdmItemWithProperties {

    private final Map theProperties;

    public XSgYearWithProperties(XS_gYear year, Map theProperties) {
      super(year);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_gMonthDay values; its test sits between gYear and gDay.
   */
  class XSgMonthDayWithProperties extends XS_gMonthDay implements XdmItemWithProperties {

    private final Map theProperties;

    public XSgMonthDayWithProperties(XS_gMonthDay day, Map theProperties) {
      super(day);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_gDay values, tested before gMonth.
   */
  class XSgDayWithProperties extends XS_gDay implements XdmItemWithProperties {

    private final Map theProperties;

    public XSgDayWithProperties(XS_gDay day, Map theProperties) {
      super(day);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_gMonth values, the last partial-date test before the binary kinds.
   */
  class XSgMonthWithProperties extends XS_gMonth implements XdmItemWithProperties {

    private final Map theProperties;

    public XSgMonthWithProperties(XS_gMonth month, Map theProperties) {
      super(month);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_base64Binary values. The original value goes to the base constructor, so the wrapper
   * adds only the map.
   */
  class XSbase64BinaryWithProperties extends XS_base64Binary implements XdmItemWithProperties {

    private final Map theProperties;

    public XSbase64BinaryWithProperties(XS_base64Binary binary, Map theProperties) {
      super(binary);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_hexBinary values, tested after base64Binary and before the name-like kinds.
   */
  class XShexBinaryWithProperties extends XS_hexBinary implements XdmItemWithProperties {

    private final Map theProperties;

    public XShexBinaryWithProperties(XS_hexBinary binary, Map theProperties) {
      super(binary);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_ENTITY values, the first of the name-like kinds tested. The class is spelled XSEntity
   * although the base type is XS_ENTITY.
   */
  class XSEntityWithProperties extends XS_ENTITY implements XdmItemWithProperties {

    private final Map theProperties;

    public XSEntityWithProperties(XS_ENTITY entity, Map theProperties) {
      super(entity);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_IDREF values. Its test comes before XS_ID, so an IDREF instance is wrapped here even
   * if XS_IDREF extends XS_ID.
   */
  class XSIDREFWithProperties extends XS_IDREF implements XdmItemWithProperties {

    private final Map theProperties;

    public XSIDREFWithProperties(XS_IDREF idref, Map theProperties) {
      super(idref);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_ID values that were neither ENTITY nor IDREF instances.
   */
  class XSIDWithProperties extends XS_ID implements XdmItemWithProperties {

    private final Map theProperties;

    public XSIDWithProperties(XS_ID id, Map theProperties) {
      super(id);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_NCName values that matched none of the ENTITY, IDREF or ID tests.
   */
  class XSNCNameWithProperties extends XS_NCName implements XdmItemWithProperties {

    private final Map theProperties;

    public XSNCNameWithProperties(XS_NCName name, Map theProperties) {
      super(name);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Name values not already claimed by the NCName test.
   */
  class XSNameWithProperties extends XS_Name implements XdmItemWithProperties {

    private final Map theProperties;

    public XSNameWithProperties(XS_Name name, Map theProperties) {
      super(name);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_NMTOKEN values. It is tested before Token, so an NMTOKEN is wrapped here even if its
   * class extends XS_Token.
   */
  class XSNMTOKENWithProperties extends XS_NMTOKEN implements XdmItemWithProperties {

    private final Map theProperties;

    public XSNMTOKENWithProperties(XS_NMTOKEN nmtoken, Map theProperties) {
      super(nmtoken);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_language values, also tested ahead of Token and NormalizedString.
   */
  class XSlanguageWithProperties extends XS_language implements XdmItemWithProperties {

    private final Map theProperties;

    public XSlanguageWithProperties(XS_language xs_language, Map theProperties) {
      super(xs_language);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_Token values that matched none of the name, NMTOKEN or language tests.
   */
  class XSTokenWithProperties extends XS_Token implements XdmItemWithProperties {

    private final Map theProperties;

    public XSTokenWithProperties(XS_Token token, Map theProperties) {
      super(token);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

  /**
   * Wraps XS_NormalizedString values, the final test in makeValue. A value that fails this and
   * every earlier test gets the empty sequence instead.
   */
  class XSNormalizedStringWithProperties extends XS_NormalizedString implements XdmItemWithProperties {

    private final Map theProperties;

    public XSNormalizedStringWithProperties(XS_NormalizedString string, Map theProperties) {
      super(string);
      this.theProperties = theProperties;
    }

    @Override
    public Map getProperties() {
      return theProperties;
    }
  }

}
