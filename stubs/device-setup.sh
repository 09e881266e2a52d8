#!/usr/bin/env bash
# Stand-in for the device's file layout that the app's code names: its data folder (where the
# ffmpeg binary and object31.gif are copied) and /system/bin/chmod. Run as root.
set -e
mkdir -p /data/data/com.jaldetia.Hi5GIF /system/bin
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
