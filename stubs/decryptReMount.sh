#!/usr/bin/env bash
# Stand-in for the device script that decrypts and mounts a cloud's encrypted drive: marks the
# simulated drive (see device.sh) mounted when the sha256 of the password, read from standard input,
# matches.
. "$(dirname "$0")/device.sh"
require CLOUD "$@"
password=$(cat)
remount "$1" encrypted "$(sha "$password")"
