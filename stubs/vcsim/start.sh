#!/usr/bin/env bash
# Builds and starts the vCenter stand-in (stubs/vcsim/main.go, over govmomi's simulator).
# Usage: stubs/vcsim/start.sh [folder] [stand-in flags…]; the folder (default target/standin)
# gets the binary, yavijava's field list, the certificate and the trust store
# (truststore.jks, password changeit) that the JVM is given. Prints READY when it answers.
set -euo pipefail
top="$(cd "$(dirname "$0")/../.." && pwd)"
out="$(mkdir -p "${1:-$top/target/standin}" && cd "${1:-$top/target/standin}" && pwd)"
shift || true
cd "$top"
if [ ! -x "$out/vcsim" ] || [ -n "$(find stubs/vcsim -name '*.go' -newer "$out/vcsim")" ]; then
	GO111MODULE=off GOPATH=/usr/share/gocode GOCACHE="${GOCACHE:-$out/gocache}" \
		go build -o "$out/vcsim" ./stubs/vcsim
fi
if [ ! -s "$out/fields.txt" ]; then
	jar="$HOME/.m2/repository/com/toastcoders/yavijava/6.0.05/yavijava-6.0.05.jar"
	[ -f "$jar" ] || mvn -B -q dependency:get -Dartifact=com.toastcoders:yavijava:6.0.05 -Dtransitive=false
	java -cp "$jar" stubs/vcsim/FieldList.java > "$out/fields.txt"
fi
rm -rf "$out"/govcsim-* "$out"/guests
"$out/vcsim" -dir "$out" -gencert
if [ ! -s "$out/truststore.jks" ]; then
	keytool -importcert -noprompt -alias standin -file "$out/standin.pem" \
		-keystore "$out/truststore.jks" -storepass changeit > /dev/null
fi
exec "$out/vcsim" -dir "$out" -fields "$out/fields.txt" "$@" 2>> "$out/vcsim.log"
