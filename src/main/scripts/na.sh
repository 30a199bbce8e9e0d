#!/bin/sh
# Restart script of the starter (StarterExitHandler.restart runs it from the working folder):
# waits for the old starter to end, puts a downloaded new_starter.jar in place of starter.jar
# and starts the starter again.
cd "$(dirname "$0")" || exit 1
java -cp starter.jar support.starter.Sleep 3000
if [ -f new_starter.jar ]; then
  mv -f new_starter.jar starter.jar
fi
nohup java -jar starter.jar >/dev/null 2>&1 &
