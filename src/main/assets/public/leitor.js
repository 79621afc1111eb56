// Script de leitura: Games.readAll roda este arquivo na página de cada conta a cada tick. O valor
// da última expressão (um objeto) volta como JSON pelo evaluateJavascript e vira o snapshot que
// Games repassa ao JS e que Alerts avalia.
(function () {
  var q = function (s) { return document.querySelector(s); };
  var all = function (s) { return Array.prototype.slice.call(document.querySelectorAll(s)); };
  // texto de um campo (input ou elemento); null se não existe
  var txt = function (s) { var e = q(s); return e ? String(e.value !== undefined ? e.value : e.textContent).trim() : null; };
  var num = function (s) { var t = txt(s); return t === null || t === '' || isNaN(+t) ? null : +t; };
  // caixa de marcar: null se não existe
  var sim = function (s) { var e = q(s); return e ? !!e.checked : null; };
  var par = function (a, b) { var x = num(a), y = num(b); return x === null || y === null ? null : [x, y]; };
  var kills = q('#kills');
  return {
    name: txt('#char-name'),
    inHunt: sim('#in-hunt'),
    inBoss: !!sim('#in-boss'),
    kills: num('#kills'),
    killsShown: !!kills && kills.offsetWidth > 0,
    best: all('#best [data-count]').map(function (e) { return { name: e.textContent.trim(), count: +e.dataset.count }; }),
    hp: par('#hp', '#hp-max'),
    stamina: num('#stamina'),
    depot: sim('#depot'),
    cap: par('#cap', '#cap-max'),
    imbu: all('#imbu [data-item]').map(function (e) {
      return { item: e.dataset.item, slots: Array.prototype.slice.call(e.querySelectorAll('[data-imbu]')).map(function (s) {
        return { name: s.dataset.imbu, min: +s.value };
      }) };
    }),
    twitch: all('#twitch li').map(function (e) { return e.textContent.trim(); }),
    drops: all('#chat .drop').map(function (e) {
      return { t: e.dataset.t, who: e.dataset.who, item: e.dataset.item, boss: e.dataset.boss };
    }),
    hunt: txt('#hunt-name') || '',
    pics: all('#loot img').map(function (e) { return e.src; })
  };
})()
