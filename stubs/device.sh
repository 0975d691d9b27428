# Shared part of the device-script stand-ins in this folder, sourced by each of them: no disk,
# partition or encryption is touched, the drives are simulated by files under /var/tmp/media.
MEDIA=/var/tmp/media
# an attached partition is a file USB/<partition> (sdb1) holding its label
USB=$MEDIA/usb
# the drive formatted for a cloud is a file DRIVES/<cloud>: "<disk> <plain|encrypted> <mounted|unmounted> [<password sha256>]"
DRIVES=$MEDIA/drives

# require USAGE "$@": the arguments must be as many as the words of USAGE and each non-empty, else the
# usage goes to stderr and the script exits 2
require() {
	local usage=$1 arg words
	shift
	read -ra words <<< "$usage"
	# a wrong count fails as an empty argument would
	[ $# -eq ${#words[@]} ] || set -- ""
	for arg in "$@"; do
		[ -n "$arg" ] || { echo "usage: $(basename "$0") $usage" >&2; exit 2; }
	done
}

# attached DISK: whether a partition of DISK (sdb) is attached
attached() {
	compgen -G "$USB/${1}[0-9]*" > /dev/null
}

sha() {
	printf %s "$1" | sha256sum | cut -d' ' -f1
}

# fail MESSAGE: the error line that the Java side reads, and the end of the script
fail() {
	echo "error:$1"
	exit 0
}

# format CLOUD DEVICE MODE MOUNTED [HASH]: writes the steps afresh to the status log and records the drive as CLOUD's
format() {
	local disk=${2##*/}
	attached "$disk" || fail "no partition of $2 is attached"
	printf '%s\n' "1:::checked $2" "2:::unmounted $2" "3:::partitioned $2" "4:::formatted ${disk}1 $3" \
		"5:::labelled ${disk}1" "6:::done" > "$MEDIA/status_log"
	mkdir -p "$DRIVES"
	echo "$disk $3 $4 $5" > "$DRIVES/$1"
	echo success
}

# remount CLOUD MODE [HASH]: mounts CLOUD's drive when it is of MODE, attached, and HASH matches
remount() {
	local disk mode state hash
	[ -f "$DRIVES/$1" ] || fail "no drive is formatted for $1"
	read -r disk mode state hash < "$DRIVES/$1"
	[ "$mode" = "$2" ] || fail "the drive of $1 is $mode"
	attached "$disk" || fail "the drive of $1 is not attached"
	[ "$hash" = "$3" ] || fail "wrong password"
	echo "$disk $mode mounted $hash" > "$DRIVES/$1"
	echo success
}
