#!/bin/bash
# Prepara os stand-ins de stubs/ em target/stubs: o certificado autoassinado dos três nomes, a
# loja de confiança que a JVM dos testes usa (-Djavax.net.ssl.trustStore) e o .apk de teste.
set -e
D=target/stubs
mkdir -p $D/atualizacoes
if [ ! -f $D/confianca.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stubs \
    -addext "subjectAltName=DNS:updates.example,DNS:alerts-api.example,DNS:huntera.com.br" \
    -keyout $D/chave.pem -out $D/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file $D/cert.pem -keystore $D/confianca.p12 \
    -storetype PKCS12 -storepass stubs-ellavex >/dev/null
fi
aapt package -f -M stubs/atualizacoes/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F $D/atualizacoes/EllaVex.apk
