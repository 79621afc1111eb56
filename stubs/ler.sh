#!/bin/bash
# Roda public/leitor.js na página do jogo de stubs/ (jogo.html) no Chromium headless e imprime o
# snapshot que o app receberia. Uso: bash stubs/ler.sh   (precisa do pacote chromium do Debian)
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
p=target/stubs/leitura.html
{ cat stubs/jogo.html
  echo '<script>document.body.dataset.r = JSON.stringify(eval('
  node -e 'process.stdout.write(JSON.stringify(require("fs").readFileSync(process.argv[1], "utf8")))' src/main/assets/public/leitor.js
  echo '));</script>'; } > $p
chromium --headless --no-sandbox --disable-gpu --disable-quic --no-first-run --disable-background-networking \
  --disable-component-update --disable-sync --user-data-dir="$(mktemp -d)" --dump-dom "file://$PWD/$p" 2>/dev/null \
  | sed -n 's/.*data-r="\([^"]*\)".*/\1/p' | sed 's/&quot;/"/g; s/&amp;/\&/g'
