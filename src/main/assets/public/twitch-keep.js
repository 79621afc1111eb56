// Injetado por Games no início de cada página do player da Twitch (https://player.twitch.tv) que a
// página do jogo mostra: com o app em segundo plano, a tela do jogo fora de vista ou a tela
// apagada, o player segue tocando, para o jogo continuar contando o bônus da Twitch.
(function () {
  if (window.__ifTwKeep) return;
  window.__ifTwKeep = true;
  // a página se vê sempre visível
  var fixa = function (nome, valor) {
    try { Object.defineProperty(Document.prototype, nome, { configurable: true, get: function () { return valor; } }); }
    catch (e) { }
  };
  fixa('hidden', false);
  fixa('webkitHidden', false);
  fixa('visibilityState', 'visible');
  fixa('webkitVisibilityState', 'visible');
  ['visibilitychange', 'webkitvisibilitychange'].forEach(function (ev) {
    window.addEventListener(ev, function (e) { e.stopImmediatePropagation(); }, true);
  });
  // um vídeo que pausa volta a tocar
  document.addEventListener('pause', function (e) {
    var v = e.target;
    if (v instanceof HTMLMediaElement && !v.ended) {
      var p = v.play();
      if (p && p.catch) p.catch(function () { });
    }
  }, true);
})();
