@echo off
rem Runs build.xml through Apache Ant, with the DITA Open Toolkit's lib folder, Saxon 6 and the XML
rem resolver on Ant's class path. DITA_DIR is where the toolkit is installed.
if "%DITA_DIR%"=="" set DITA_DIR=C:\DITA-OT1.5.3
call ant -lib "%DITA_DIR%\lib" -lib "%DITA_DIR%\lib\saxon" -Ddita.dir="%DITA_DIR%" -f build.xml
