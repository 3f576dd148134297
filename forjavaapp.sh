#!/bin/sh
# Runs build.xml through Apache Ant, with the DITA Open Toolkit's lib folder, Saxon 6 and the XML
# resolver on Ant's class path.
ant -lib /usr/share/dita-ot/lib -lib /usr/share/java/saxon.jar -lib /usr/share/java/xml-resolver.jar -f build.xml
