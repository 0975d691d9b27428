#!/usr/bin/env bash
# Stand-in for the device script that mounts a cloud's plain drive: marks the simulated drive
# (see device.sh) mounted while it is still attached.
. "$(dirname "$0")/device.sh"
require CLOUD "$@"
remount "$1" plain
