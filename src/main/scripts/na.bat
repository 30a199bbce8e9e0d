@echo off
rem Restart script of the starter (StarterExitHandler.restart runs it from the working folder):
rem waits for the old starter to end, puts a downloaded new_starter.jar in place of starter.jar
rem and starts the starter again.
cd /d "%~dp0"
java -cp starter.jar support.starter.Sleep 3000
if exist new_starter.jar move /y new_starter.jar starter.jar
start "" javaw -jar starter.jar
