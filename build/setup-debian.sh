#!/usr/bin/env bash
# One-time machine setup (Debian 12, amd64 or arm64, as root): the tools the Maven build calls.
#   aapt                   -> /usr/bin/aapt (Android Asset Packaging Tool 1, Debian 1:10.0.0+r36-10)
#   android-framework-res  -> /usr/share/android-framework-res/framework-res.apk (API 29 framework resources)
#   unzip                  -> optional, makes AAR unpacking faster (the JDK's jar tool is the fallback)
#   gcc, libmp3lame-dev    -> build the MP3 encoder's JNI bridge against the system's libmp3lame.so.0
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ] \
    && command -v gcc >/dev/null 2>&1 && [ -f /usr/include/lame/lame.h ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip gcc libc6-dev libmp3lame-dev
