#!/usr/bin/env bash
# Stand-in for the device script that decrypts and mounts a cloud's encrypted drive: marks the
# simulated drive (see device.sh) mounted when the password's sha256 matches.
. "$(dirname "$0")/device.sh"
require "CLOUD PASSWORD" "$1" "$2"
remount "$1" encrypted "$(sha "$2")"
