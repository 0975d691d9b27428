#!/usr/bin/env bash
# Stand-in for the device script that formats an external drive without encryption: records the
# simulated drive (see device.sh) as the cloud's, plain and not mounted, and logs the steps.
. "$(dirname "$0")/device.sh"
require "CLOUD DEVICE" "$@"
format "$1" "$2" plain unmounted
