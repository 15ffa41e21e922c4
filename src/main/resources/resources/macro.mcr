<?xml version="1.0" encoding="UTF-8"?>
<root xmlns:sys="http://sketchpad.example/mathkit/" sys:type="macro-group" sys:id="0">
  <name sys:type="string">System macros</name>
  <description sys:type="string">Macros shipped with the program</description>
  <macros sys:type="list"/>
  <groups sys:type="list"/>
</root>
