#!/usr/bin/env bash
# Stand-in for the device script that reports a cloud's storage: "mounted", "attached" or
# "not attached", read from the simulated drives (see device.sh).
. "$(dirname "$0")/device.sh"
require CLOUD "$@"
if [ -f "$DRIVES/$1" ] && read -r disk mode state hash < "$DRIVES/$1" && [ "$state" = mounted ] && attached "$disk"; then
	echo mounted
elif compgen -G "$USB/*" > /dev/null; then
	echo attached
else
	echo "not attached"
fi
