#!/usr/bin/env bash
# Stand-in for the train LAN (not part of the app): makes a network namespace with a veth pair,
# eth0 = this box (11.1.3.197/8) and peer0 = the other train hosts (the MMP, 11.1.1.97/8),
# multicast routed on eth0, gives the run /sdcard and /data bound to folders under target/ (in a
# mount namespace of its own, so runs can go side by side), runs the given command inside the
# namespace and removes it all again. Nothing leaves the machine.
# Usage: stubs/trainlan.sh COMMAND [ARGS...]
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${TRAINLAN_MOUNTS:-}" ]; then
	exec 9>/tmp/trainlan.lock
	flock -s 9	# the last run to end removes the mount points
	for d in sdcard data; do
		if [ -L "/$d" ]; then rm -f "/$d"; fi
		mkdir -p "/$d" "$top/target/$d"
	done
	TRAINLAN_MOUNTS=1 unshare --mount --propagation private "$0" "$@"
	rc=$?
	if flock -n -x 9; then rmdir /sdcard /data 2>/dev/null; fi
	exit $rc
fi
mount --bind "$top/target/sdcard" /sdcard && mount --bind "$top/target/data" /data || exit 1
mkdir -p /data/log
ns=trainlan$$
trap 'ip netns del "$ns" 2>/dev/null' EXIT INT TERM
ip netns add "$ns" || exit 1
ip -n "$ns" link set lo up
ip -n "$ns" link add eth0 type veth peer name peer0
ip -n "$ns" link set eth0 address 02:00:0b:01:03:c5
ip -n "$ns" addr add 11.1.3.197/8 dev eth0
ip -n "$ns" addr add 11.1.1.97/8 dev peer0
ip -n "$ns" link set eth0 multicast on up
ip -n "$ns" link set peer0 multicast on up
ip -n "$ns" route add 224.0.0.0/4 dev eth0
cd "$top"
ip netns exec "$ns" "$@"
