// The page's own script under node, with a recording AndroidGPS and a bare document.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');

const SRC = fs.readFileSync(path.join(__dirname, '../../main/assets/www/app.js'), 'utf8');
const ALEX = { lat: 31.1929, lng: 29.9046 };

function page(saved, endedId) {
  const calls = [], store = saved ? { trip: JSON.stringify(saved) } : {};
  const answers = { locPerm: 'fine', endedTripId: endedId || '' };
  const G = new Proxy({}, { get: (o, k) => (...a) => { calls.push([k, ...a]); return k in answers ? answers[k] : true; } });
  const els = new Proxy({}, { get: (o, id) => o[id] || (o[id] = { value: '', checked: false, hidden: false, textContent: '', innerHTML: '' }) });
  const document = { hidden: false, addEventListener() {}, getElementById: id => els[id] };
  const localStorage = { getItem: k => (k in store ? store[k] : null), setItem: (k, v) => { store[k] = v; }, removeItem: k => { delete store[k]; } };
  const w = { AndroidGPS: G, document, localStorage };
  w.window = w;
  vm.createContext(w);
  vm.runInContext(SRC, w);
  return { w, els, calls, store, names: () => calls.map(c => c[0]), of: k => calls.filter(c => c[0] === k) };
}

// A trip to Alexandria, lead 10 minutes, with the calls of the start cleared.
function started() {
  const p = page();
  p.els.dest.value = '6'; p.els.minutes.value = '10'; p.els.repeat.checked = true; p.els.sound.value = '2';
  p.els.go.onclick();
  p.calls.length = 0;
  return p;
}
// A fix m metres south of Alexandria.
const fix = (p, m, acc, spd, t) => p.w.__nativeFix(ALEX.lat - m / 111195, ALEX.lng, acc, spd, t);

test('start: an empty destination is refused, a station starts the trip', () => {
  const p = page();
  p.els.go.onclick();
  assert.deepStrictEqual(p.of('start'), []);
  assert.ok(p.els.msg.textContent.length > 0);

  p.els.dest.value = '6'; p.els.minutes.value = '7'; p.els.repeat.checked = true; p.els.sound.value = '2';
  p.els.go.onclick();
  assert.deepStrictEqual(p.names(), ['locPerm', 'notifEnabled', 'canFsi', 'batteryOk',
    'setAlarmPrefs', 'setTripId', 'arm', 'start', 'keepScreen']);
  assert.deepStrictEqual(p.of('setAlarmPrefs')[0], ['setAlarmPrefs', true, false, 2]);
  assert.deepStrictEqual(p.of('arm')[0], ['arm', 'الإسكندرية', 7, ALEX.lat, ALEX.lng]);
  const id = p.of('setTripId')[0][1];
  assert.strictEqual(JSON.parse(p.store.trip).id, id);
  assert.strictEqual(p.els.trip.hidden, false);
  assert.strictEqual(p.els.setup.hidden, true);
});

test('fire on the second qualifying fix, not the first, and only once', () => {
  const p = started();
  fix(p, 5000, 10, 20, 1000);   // 250 s away, lead 600 s
  assert.deepStrictEqual(p.of('fire'), []);
  assert.strictEqual(p.of('tick')[0][1], 5000);
  fix(p, 4800, 10, 20, 2000);
  assert.deepStrictEqual(p.of('fire'), [['fire', 'الإسكندرية', 4800, 4]]);
  assert.strictEqual(p.els.alarm.hidden, false);
  fix(p, 4600, 10, 20, 3000);
  assert.strictEqual(p.of('fire').length, 1);
});

test('a miss between two qualifying fixes does not reset the count', () => {
  const p = started();
  fix(p, 5000, 10, 20, 1000);
  fix(p, 30000, 10, 20, 2000);  // 1500 s away: a miss
  assert.deepStrictEqual(p.of('fire'), []);
  fix(p, 4000, 10, 20, 3000);
  assert.deepStrictEqual(p.of('fire'), []);
  fix(p, 3800, 10, 20, 4000);
  assert.strictEqual(p.of('fire').length, 1);
});

test('a fix with accuracy over 100 m decides nothing', () => {
  const p = started();
  fix(p, 300, 150, 1, 1000);
  fix(p, 300, 150, 1, 2000);
  assert.deepStrictEqual(p.calls, []);
});

test('speed from distance over time when the fix has none; slow means no ETA', () => {
  const p = started();
  fix(p, 20000, 10, null, 0);
  fix(p, 19000, 10, null, 50000);   // 1000 m in 50 s = 20 m/s
  assert.deepStrictEqual(p.of('updateTrip')[1], ['updateTrip', 19000, 16, 'سيدي جابر']);
  assert.strictEqual(Math.round(p.of('tick')[1][2]), 20);
  fix(p, 18990, 10, 2, 55000);
  assert.strictEqual(p.of('updateTrip')[2][2], -1);
});

test('arrived when near and slow on two fixes; near and fast fires instead', () => {
  const p = started();
  fix(p, 300, 10, 1, 1000);
  assert.deepStrictEqual(p.of('arrived'), []);
  fix(p, 250, 10, 1, 2000);
  assert.strictEqual(p.of('arrived').length, 1);
  assert.strictEqual(p.of('arrived')[0][1], 'الإسكندرية');
  assert.deepStrictEqual(p.of('fire'), []);
  assert.strictEqual(p.els.arrived.hidden, false);
  fix(p, 200, 10, 1, 3000);
  assert.strictEqual(p.of('arrived').length, 1);

  const q = started();
  fix(q, 400, 10, 5, 1000);
  fix(q, 300, 10, 5, 2000);
  assert.deepStrictEqual(q.of('arrived'), []);
  assert.strictEqual(q.of('fire').length, 1);
});

test('next station: the farthest of those nearer the destination, else the destination', () => {
  const p = started();
  p.w.__nativeFix(30.7865, 31.0004, 10, 20, 1000);   // at Tanta
  assert.strictEqual(p.of('updateTrip')[0][3], 'كفر الزيات');
  p.w.__nativeFix(30.2, 31.22, 10, 20, 2000);        // between Cairo and Banha
  assert.strictEqual(p.of('updateTrip')[1][3], 'بنها');
  fix(p, 1000, 10, 20, 3000);                        // past Sidi Gaber
  assert.strictEqual(p.of('updateTrip')[2][3], 'الإسكندرية');
});

test('alarm switch, native hooks and the end of the trip', () => {
  const p = started();
  p.els['t-armed'].checked = false; p.els['t-armed'].onchange();
  assert.deepStrictEqual(p.names(), ['disarm']);
  fix(p, 300, 10, 1, 1000); fix(p, 300, 10, 1, 2000);
  assert.deepStrictEqual(p.names().filter(n => n !== 'updateTrip'), ['disarm']);
  p.els['t-armed'].checked = true; p.els['t-armed'].onchange();
  assert.strictEqual(p.of('arm').length, 1);

  p.w.__nativeAlarm();
  assert.strictEqual(p.els.alarm.hidden, false);
  p.w.__stopAlarmUi();
  assert.strictEqual(p.els.alarm.hidden, true);
  fix(p, 300, 10, 5, 3000); fix(p, 300, 10, 5, 4000);
  assert.deepStrictEqual(p.of('fire'), [], 'the service already fired');

  p.els['t-end'].onclick();
  assert.ok(p.names().includes('stop'));
  assert.deepStrictEqual(p.of('keepScreen').pop(), ['keepScreen', false]);
  assert.strictEqual(p.store.trip, undefined);
  assert.strictEqual(p.els.setup.hidden, false);
});

test('on load: a trip the service ended is cleared, another is shown', () => {
  const saved = { id: 't1', name: 'طنطا', lat: 30.7865, lng: 31.0004, minutes: 10, armed: true, fired: false, arrived: false };
  const ended = page(saved, 't1');
  assert.strictEqual(ended.store.trip, undefined);
  assert.strictEqual(ended.els['t-name'].textContent, '', 'first screen stays');
  const going = page(saved, 'other');
  assert.strictEqual(going.els.trip.hidden, false);
  assert.strictEqual(going.els.setup.hidden, true);
  assert.strictEqual(going.els['t-name'].textContent, 'طنطا');
});
