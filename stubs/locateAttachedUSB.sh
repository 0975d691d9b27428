#!/usr/bin/env bash
# Stand-in for the device script that lists the attached USB partitions: prints one blkid-style
# line for each simulated partition under /var/tmp/media/usb (see device.sh).
. "$(dirname "$0")/device.sh"
require CLOUD "$@"
for part in "$USB"/*; do
	[ -f "$part" ] || continue
	label=$(cat "$part")
	echo "/dev/${part##*/}:${label:+ LABEL=\"$label\"} TYPE=\"ext4\""
done
