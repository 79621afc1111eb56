// Stand-in dos três servidores que o app chama e que não existem aqui, num só servidor HTTPS local
// (127.0.0.1:443; o arquivo stubs/hosts aponta os nomes para cá):
//  - updates.example: servidor de atualizações; serve os arquivos de stubs/atualizacoes e do
//    diretório dado em ATUALIZACOES (o .apk que o build monta), como texto ou binário.
//  - alerts-api.example: API de avisos; POST /v2/drops com "authorization: Bearer <token>" e
//    corpo {"drops": [...]}; guarda os drops e imprime o que recebeu.
//  - huntera.com.br: página do jogo; GET /game serve stubs/jogo.html.
// Uso: node stubs/servidor.js CHAVE.pem CERT.pem   (PORTA e ATUALIZACOES no ambiente)
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');

const [chave, cert] = process.argv.slice(2);
const pastas = [path.join(__dirname, 'atualizacoes'), process.env.ATUALIZACOES].filter(Boolean);
const drops = [];

function atualizacoes(req, res) {
  const nome = path.basename(decodeURIComponent(new URL(req.url, 'https://x').pathname));
  for (const p of pastas) {
    const f = path.join(p, nome);
    if (nome && fs.existsSync(f) && fs.statSync(f).isFile()) {
      const tipo = nome.endsWith('.apk') ? 'application/vnd.android.package-archive' : 'text/plain; charset=utf-8';
      res.writeHead(200, { 'content-type': tipo });
      console.log('atualizações: envia ' + nome);
      return fs.createReadStream(f).pipe(res);
    }
  }
  res.writeHead(404).end('não achei ' + nome);
}

function avisos(req, res) {
  if (req.method !== 'POST' || req.url !== '/v2/drops') return res.writeHead(404).end();
  const token = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  if (!token) return res.writeHead(401).end('sem token');
  let corpo = '';
  req.on('data', (c) => { corpo += c; });
  req.on('end', () => {
    let lista;
    try { lista = JSON.parse(corpo).drops; } catch (e) { lista = null; }
    if (!Array.isArray(lista)) return res.writeHead(400).end('drops inválidos');
    drops.push(...lista);
    console.log('alertas: ' + lista.length + ' drop(s) de ' + token[1] + ': ' + JSON.stringify(lista));
    res.writeHead(200, { 'content-type': 'application/json' }).end(JSON.stringify({ ok: true, total: drops.length }));
  });
}

function jogo(req, res) {
  if (new URL(req.url, 'https://x').pathname !== '/game') return res.writeHead(404).end();
  res.writeHead(200, { 'content-type': 'text/html; charset=utf-8' });
  fs.createReadStream(path.join(__dirname, 'jogo.html')).pipe(res);
}

const porHost = { 'updates.example': atualizacoes, 'alerts-api.example': avisos, 'huntera.com.br': jogo };

https.createServer({ key: fs.readFileSync(chave), cert: fs.readFileSync(cert) }, (req, res) => {
  const h = porHost[(req.headers.host || '').split(':')[0]];
  if (!h) return res.writeHead(404).end();
  h(req, res);
}).listen(Number(process.env.PORTA || 443), '127.0.0.1', () => console.log('stubs: ouvindo'));
