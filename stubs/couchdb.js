// Stand-in for CouchDB: express-pouchdb over an in-memory PouchDB, served on 127.0.0.1 at the port
// given as the first argument (5984 by default). Given "user:password" as the second, it answers
// 401 to every request without those credentials, as a CouchDB that requires a valid user does.
// Install with `npm ci --prefix stubs`, then start with `node stubs/couchdb.js [port] [user:password]`.
// Its data lives as long as the process.
'use strict';
var PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .defaults({adapter: 'memory'});
var app = require('express-pouchdb')(PouchDB, {mode: 'minimumForPouchDB'});
var port = Number(process.argv[2] || 5984);
var credentials = process.argv[3];

require('http').createServer(function (req, res) {
  if (credentials && req.headers.authorization !== 'Basic ' + Buffer.from(credentials).toString('base64')) {
    res.writeHead(401, {'WWW-Authenticate': 'Basic realm="couchdb"', 'Content-Type': 'application/json'});
    return res.end('{"error":"unauthorized","reason":"Authentication required."}\n');
  }
  // CouchDB reads a '+' in a path as a space: the sender asks for "HL7 file" as "HL7+file".
  var query = req.url.indexOf('?') < 0 ? req.url.length : req.url.indexOf('?');
  req.url = req.url.slice(0, query).replace(/\+/g, '%20') + req.url.slice(query);
  // jcouchdb sends "Content-Encoding: UTF-8", a charset that CouchDB ignores; express-pouchdb
  // would refuse the body with 415.
  delete req.headers['content-encoding'];
  app(req, res);
}).listen(port, '127.0.0.1', function () {
  console.log('CouchDB stand-in listening on http://127.0.0.1:' + port);
});
