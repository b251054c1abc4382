# Test stand-in for the product's drive-details program, run in the guest stand-in with /bin/sh:
# writes the guest's drive list to the file its argument names.
case "$1" in /VERYSILENT) exit 0;; esac
out="$GUEST_ROOT/$(printf '%s' "$1" | sed 's/^\([A-Za-z]\):/\1/' | tr '\\' '/')"
printf '<Drives><Drive Letter="C:" Size="1073741824"/></Drives>' > "$out"
