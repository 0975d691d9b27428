#!/usr/bin/env bash
# Stand-in for the device script that formats an external drive with encryption and mounts it:
# records the simulated drive (see device.sh) as the cloud's, encrypted with the password's sha256
# and mounted, and logs the steps. The password comes on standard input.
. "$(dirname "$0")/device.sh"
require "CLOUD DEVICE" "$@"
passwd=$(cat)
format "$1" "$2" encrypted mounted "$(sha "$passwd")"
