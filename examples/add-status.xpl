<?xml version="1.0" encoding="UTF-8"?>
<!-- Marks every item with a status attribute and counts the items.
     Run from the project directory:
       ./xproc examples/add-status.xpl -input:source=examples/items.xml -option:status=checked
     Both output ports go to standard output; -output:result=out.xml -output:count=count.xml
     writes them to files instead. -->
<p:declare-step xmlns:p="http://www.w3.org/ns/xproc"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" version="3.0">
  <p:input port="source"/>
  <p:output port="result" primary="true" pipe="result@mark"/>
  <p:output port="count" pipe="result@count"/>
  <p:option name="status" as="xs:string" select="'new'"/>

  <p:add-attribute name="mark" match="item" attribute-name="status" attribute-value="{$status}"/>

  <p:count name="count">
    <p:with-input select="//item"/>
  </p:count>
</p:declare-step>
