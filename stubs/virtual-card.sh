#!/usr/bin/env bash
# Stand-in for a smart card in its reader: a SoftHSM2 token, made afresh in DIR, with an RSA-2048
# signing key and certificate (ID 01) and an authentication key and certificate (ID 02), all made
# here and now with openssl. Usage: eval "$(stubs/virtual-card.sh DIR)"
# Prints the two settings that point HSJNISCardCrypto at this token; everything else goes to stderr.
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
module=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$1"
mkdir -p "$1/tokens"
dir=$(cd "$1" && pwd)
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label "HS Test Card" --pin 123456 --so-pin 87654321 >&2

# addCard ID NAME KEYUSAGE: a key pair on the token and its self-signed certificate, kept as DIR/NAME.pem
addCard()
{
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=HS Test $2" \
        -addext "keyUsage=critical,$3" -keyout "$dir/$2.key" -out "$dir/$2.pem" 2>/dev/null
    softhsm2-util --import "$dir/$2.key" --token "HS Test Card" --label "$2" --id "$1" --pin 123456 >&2
    openssl x509 -in "$dir/$2.pem" -outform DER -out "$dir/$2.der"
    pkcs11-tool --module "$module" --token-label "HS Test Card" --login --pin 123456 \
        --write-object "$dir/$2.der" --type cert --id "$1" --label "$2" >&2
    rm -f "$dir/$2.key" "$dir/$2.der"
}
addCard 01 Signing digitalSignature,nonRepudiation
addCard 02 Authentication digitalSignature,keyEncipherment

echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
echo "export HSSCARD_PKCS11_MODULE=$module"
