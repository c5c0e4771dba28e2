// شاشة قطاري ومحرّك الرحلة: الجافا بتبعت قراءات الموقع، والصفحة هي اللي بتقرر (نفس قواعد TripService).
'use strict';
var G = window.AndroidGPS;

// خط القاهرة - إسكندرية بالترتيب
var STATIONS = [
  { name: 'القاهرة', lat: 30.0626, lng: 31.2469 },
  { name: 'بنها', lat: 30.4628, lng: 31.1801 },
  { name: 'طنطا', lat: 30.7865, lng: 31.0004 },
  { name: 'كفر الزيات', lat: 30.8246, lng: 30.8153 },
  { name: 'دمنهور', lat: 31.0364, lng: 30.4690 },
  { name: 'سيدي جابر', lat: 31.2185, lng: 29.9425 },
  { name: 'الإسكندرية', lat: 31.1929, lng: 29.9046 }
];

var trip = null;            // الرحلة الحالية، محفوظة في localStorage
var last = null;            // آخر قراءة مقبولة
var hits = 0, aHits = 0;    // قراءات التنبيه والوصول المتتالية

function $(id) { return document.getElementById(id); }
function save() { if (trip) localStorage.setItem('trip', JSON.stringify(trip)); else localStorage.removeItem('trip'); }
function num(n, frac) { return n.toLocaleString('ar-EG', { minimumFractionDigits: frac, maximumFractionDigits: frac }); }

// المسافة بالمتر على الكرة
function dist(lat1, lon1, lat2, lon2) {
  var r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lon2 - lon1) * r / 2);
  var h = a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b;
  return 2 * 6371008.8 * Math.asin(Math.sqrt(Math.min(1, h)));
}

// الجاية: من المحطات الأقرب للوجهة منك، أبعدهم عنها
function nextStation(lat, lon) {
  var d0 = dist(lat, lon, trip.lat, trip.lng), best = null, bestD = -1;
  STATIONS.forEach(function (s) {
    var d = dist(s.lat, s.lng, trip.lat, trip.lng);
    if (d < d0 && d > bestD) { best = s.name; bestD = d; }
  });
  return best || trip.name;
}

// ===== شاشات =====
function show(id) { ['setup', 'trip'].forEach(function (s) { $(s).hidden = s !== id; }); }
function showTrip() {
  show('trip');
  $('t-name').textContent = trip.name;
  $('t-armed').checked = trip.armed;
  $('arrived').hidden = !trip.arrived;
  if (trip.arrived) $('arrived').textContent = 'وصلت ' + trip.name + '، حمد الله على السلامة';
}
function showAlarm() { $('a-name').textContent = trip ? trip.name : ''; $('alarm').hidden = false; }

function checks() {
  var loc = G.locPerm();
  mark('location', loc === 'fine', loc === 'coarse' ? 'تقريبي بس' : null);
  mark('notifications', G.notifEnabled());
  mark('fsi', G.canFsi());
  mark('battery', G.batteryOk());
}
function mark(what, ok, text) {
  var e = $('r-' + what);
  e.textContent = text || (ok ? 'تمام' : 'محتاج تظبيط');
  e.className = ok ? 'ok' : 'bad';
}

// ===== بدء وإنهاء =====
function startTrip() {
  var s = STATIONS[$('dest').value];
  if (!s) { $('msg').textContent = 'اختار المحطة اللي هتنزل فيها الأول'; return; }
  $('msg').textContent = '';
  trip = { id: Date.now().toString(36) + Math.random().toString(36).slice(2, 6), name: s.name, lat: s.lat, lng: s.lng,
    minutes: parseInt($('minutes').value, 10) || 10, armed: true, fired: false, arrived: false };
  last = null; hits = 0; aHits = 0;
  save();
  G.setAlarmPrefs($('repeat').checked, $('vibrate').checked, parseInt($('sound').value, 10));
  G.setTripId(trip.id);
  G.arm(trip.name, trip.minutes, trip.lat, trip.lng);
  G.start();
  G.keepScreen($('keep').checked);
  $('t-rem').textContent = '—'; $('t-eta').textContent = '—'; $('t-next').textContent = '—';
  $('t-status').textContent = 'مستني أول قراءة للموقع…';
  showTrip();
}
function ended() {
  trip = null; save();
  G.keepScreen(false);
  $('alarm').hidden = true;
  show('setup'); checks();
}

// ===== المحرّك =====
window.__nativeFix = function (lat, lon, acc, spd, t) {
  if (!trip || acc > 100) return;  // إشارة تايهة ما تقرر
  var rem = dist(lat, lon, trip.lat, trip.lng);
  var v = spd;
  if (v === null || v === undefined) v = last && t > last.t ? dist(last.lat, last.lon, lat, lon) / ((t - last.t) / 1000) : 0;
  last = { lat: lat, lon: lon, t: t };
  var eta = v >= 2.5 ? Math.round(rem / v / 60) : -1, next = nextStation(lat, lon);
  $('t-status').textContent = '';
  $('t-rem').textContent = 'فاضل ' + num(rem / 1000, rem < 10000 ? 1 : 0) + ' كم';
  $('t-eta').textContent = eta >= 0 ? 'حوالي ' + num(eta, 0) + ' دقيقة' : '—';
  $('t-next').textContent = next;
  G.updateTrip(Math.round(rem), eta, next);
  if (!trip.armed || trip.arrived) return;
  G.tick(Math.round(rem), v);
  // الوصول: قريب وبطيء مرتين ورا بعض
  aHits = rem <= 500 && v < 3.5 ? aHits + 1 : 0;
  if (aHits >= 2) {
    G.arrived(trip.name, new Date(t).toLocaleTimeString('ar-EG', { hour: 'numeric', minute: '2-digit' }));
    window.__nativeArrived(); return;
  }
  if (trip.fired) return;
  // التنبيه: الوقت الباقي ≤ دقايق التنبيه، أو ٥٠٠ متر، مرتين (قراءة فايتة تنزّل العدّاد واحد بس)
  var enter = (v >= 2.5 && rem / v <= trip.minutes * 60) || rem <= 500;
  hits = enter ? hits + 1 : Math.max(0, hits - 1);
  if (hits >= 2) {
    G.fire(trip.name, Math.round(rem), eta);
    window.__nativeAlarm();
  }
};
window.__nativeStatus = function (s) {
  $('t-status').textContent = s === 'denied' ? 'مفيش إذن للموقع، اسمح لقطاري من الإعدادات'
    : 'الـGPS مقفول، شغّله عشان نعرف مكانك';
};
window.__nativeAlarm = function () { if (trip) { trip.fired = true; save(); } showAlarm(); };
window.__stopAlarmUi = function () { $('alarm').hidden = true; };
window.__nativeArrived = function () {
  if (!trip) return;
  trip.arrived = true; trip.armed = false; save(); showTrip();
};
window.__nativeStopped = ended;

// ===== أزرار =====
$('dest').innerHTML += STATIONS.map(function (s, i) { return '<option value="' + i + '">' + s.name + '</option>'; }).join('');
$('go').onclick = startTrip;
['location', 'notifications', 'fsi', 'battery'].forEach(function (w) { $('o-' + w).onclick = function () { G.openSettings(w); }; });
$('a-stop').onclick = function () { G.stopAlarm(); $('alarm').hidden = true; };
$('t-end').onclick = function () { G.stop(); ended(); };
$('t-armed').onchange = function () {
  trip.armed = $('t-armed').checked; save();
  if (trip.armed) G.arm(trip.name, trip.minutes, trip.lat, trip.lng); else G.disarm();
};
document.addEventListener('visibilitychange', function () { if (!document.hidden) checks(); });

// رحلة محفوظة: لو الخدمة أنهتها نمسحها، وإلا نكمّلها
try { trip = JSON.parse(localStorage.getItem('trip')); } catch (e) { trip = null; }
if (trip && trip.id === G.endedTripId()) { trip = null; save(); }
if (trip) showTrip();
checks();
