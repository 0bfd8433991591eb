#!/bin/sh
# Plain self-check of the local picture server: compiles it with javac into /tmp/server-out,
# starts it on a port (default 18099), calls a few endpoints with curl and stops it.
# Run from the project directory: sh stubs/server/selfcheck.sh [port]
set -e
PORT=${1:-18099}
GSON=${GSON:-$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar}
OUT=/tmp/server-out
B=http://127.0.0.1:$PORT
rm -rf "$OUT" && mkdir -p "$OUT"
javac -d "$OUT" -cp "$GSON" $(find stubs/server/src -name '*.java')
java -cp "$OUT:$GSON" picserver.PicServer "$PORT" &
PID=$!
trap 'kill $PID' EXIT
for i in 1 2 3 4 5 6 7 8 9 10; do curl -s "$B/" >/dev/null && break; sleep 0.5; done

post() { curl -s -X POST -H 'Content-Type: application/x-www-form-urlencoded;charset=utf-8' --data-binary "$2" "$B$1"; echo; }

echo "== root"; curl -s "$B/"; echo
echo "== picset page 0"; curl -s "$B/recommend/picset/0" | head -c 300; echo
echo "== search-day"; curl -s "$B/recommend/search-day/0" | head -c 300; echo
echo "== pictures/animals/1"; curl -s "$B/recommend/pictures/animals/1" | head -c 200; echo
echo "== image"; curl -s -o /tmp/server-out/p01_t.png -w '%{http_code} %{content_type} %{size_download} bytes\n' "$B/images/p01_t.png"
file /tmp/server-out/p01_t.png 2>/dev/null || true

# The search body is encrypted as ESEncodeConnection does: AES/CBC/PKCS7 with the config's key
# padded with '0' to 32 characters, the config's vector as IV, sent as upper-case hex.
KEY=$(printf '%s' "picserver-search-body00000000000" | xxd -p -c 64)
IV=$(printf '%s' "0102030405060708" | xxd -p -c 64)
BODY=$(printf '%s' '{"keyword":"cat","page":0,"image_type":"all","device_id":"dev1"}' \
    | openssl enc -aes-256-cbc -K "$KEY" -iv "$IV" | xxd -p -c 1000 | tr a-f A-F)
echo "== encrypted search"
curl -s -X POST -H 'Content-Encoding: estone-encrypt-hex' --data-binary "$BODY" "$B/v1/pics/query" | head -c 400; echo

echo "== sign in"
SIGN=$(post /v1/account/signin '{"subaccount":{"QQ":{"auth_info":{"openid":"abc"},"user_info":{"nickname":"Tester"}}},"device_info":{"device_model":"Pixel","device_id":"dev1"}}')
echo "$SIGN"
ACC=$(echo "$SIGN" | python3 -c 'import json,sys;print(json.load(sys.stdin)["data"]["account"]["account_id"])')
SES=$(echo "$SIGN" | python3 -c 'import json,sys;print(json.load(sys.stdin)["data"]["session"]["session_id"])')
ID="\"device_id\":\"dev1\",\"account_id\":\"$ACC\",\"session_id\":\"$SES\""
echo "== folder create"
FOLDER=$(post /folder/create "{$ID,\"parent_id\":\"$ACC\",\"folder_name\":\"Cats\",\"is_private\":false}")
echo "$FOLDER"
FID=$(echo "$FOLDER" | python3 -c 'import json,sys;print(json.load(sys.stdin)["data"]["folder"]["folder_id"])')
echo "== favorite update + query"
post /v1/pic/favorite/update "{$ID,\"action\":\"like\",\"add_items\":[{\"key\":\"0.0.1:$PORT/images/p01.png\",\"folder_id\":\"$FID\",\"search_word\":\"cat\",\"attrs\":{\"title\":\"Quiet cat 1\",\"url\":\"$B/images/p01.png\",\"width\":720,\"height\":1280,\"thumb_url\":\"$B/images/p01_t.png\",\"thumb_width\":240,\"thumb_height\":426}}],\"del_items\":[]}"
post /v1/pic/favorite/query "{$ID,\"direction\":\"far\"}" | head -c 300; echo
echo "== verify (agent)"; post /v1/account/verify "{$ID}"
echo "== public folder view"; post /folder/searchword/brief "{\"device_id\":\"dev2\",\"search_word\":\"cat\",\"count\":5}" | head -c 300; echo
echo "== comment post + query"
post /v1/comment/add "{$ID,\"topic_id\":\"cat\",\"group\":\"Keyword\",\"content\":\"nice\"}"
post /v1/comment/query "{\"device_id\":\"dev2\",\"topic_id\":\"cat\",\"group\":\"Keyword\",\"cursor\":0}" | head -c 300; echo
echo "== rewards query / orderinfo"
post /v1/iap/rewards/query "{$ID}"
post /v1/iap/rewards/orderinfo "{$ID,\"total_fee\":3,\"pay_type\":\"Weixin\",\"channel\":\"debug_1\"}"
echo "== stale session"
post /v1/account/verify "{\"device_id\":\"dev1\",\"account_id\":\"$ACC\",\"session_id\":\"nope\"}"
echo "== remote config"; curl -s -i "$B/config/android-1.json" | head -5
