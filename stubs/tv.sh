#!/bin/bash
# Confere public/twitch-keep.js no Chromium headless, numa página cujo próprio script pausa o vídeo
# que toca: imprime o que a página vê sem o twitch-keep.js e com ele carregado antes (a página se vê
# visível e o vídeo volta a tocar). Uso: bash stubs/tv.sh   (precisa do pacote chromium do Debian)
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
for com in sem com; do
  p=target/stubs/tv-$com.html
  { echo '<!doctype html><meta charset="utf-8"><video muted></video><script>'
    [ $com = com ] && cat src/main/assets/public/twitch-keep.js
    cat <<'FIM'
</script><script>
var v = document.querySelector('video'), c = document.createElement('canvas');
c.getContext('2d').fillRect(0, 0, 8, 8);
v.srcObject = c.captureStream(5);
v.play().then(function () {
  v.pause();
  setTimeout(function () {
    document.body.dataset.r = 'hidden=' + document.hidden + ' visibilityState=' + document.visibilityState
      + ' paused=' + v.paused;
  }, 500);
});
</script>
FIM
  } > $p
  echo "$com twitch-keep.js: $(chromium --headless --no-sandbox --disable-gpu --disable-quic --no-first-run \
    --disable-background-networking --disable-component-update --disable-sync --user-data-dir="$(mktemp -d)" \
    --autoplay-policy=no-user-gesture-required --virtual-time-budget=5000 --dump-dom "file://$PWD/$p" 2>/dev/null \
    | sed -n 's/.*data-r="\([^"]*\)".*/\1/p')"
done
