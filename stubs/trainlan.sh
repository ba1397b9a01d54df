#!/usr/bin/env bash
# Stand-in for the train LAN (not part of the app): makes a network namespace with a veth pair,
# eth0 = this box (11.1.3.197/8) and peer0 = the other train hosts (the MMP, 11.1.1.97/8),
# multicast routed on eth0, gives the run /sdcard and /data as links into target/, runs the
# given command inside the namespace and removes it all again. Nothing leaves the machine.
# Usage: stubs/trainlan.sh COMMAND [ARGS...]
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
ns=trainlan$$
links=()
exec 9>/tmp/trainlan.lock
flock 9	# one run at a time: /sdcard and /data are the machine's paths
cleanup() {
	ip netns del "$ns" 2>/dev/null
	for l in "${links[@]}"; do [ -L "$l" ] && rm -f "$l"; done
}
trap cleanup EXIT INT TERM
for d in sdcard data; do
	mkdir -p "$top/target/$d"
	if [ -L "/$d" ]; then rm -f "/$d"; fi
	if [ ! -e "/$d" ]; then ln -s "$top/target/$d" "/$d" && links+=("/$d"); fi
done
mkdir -p /data/log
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
