// Stand-in for the app's Parse backend: a Parse Server on 127.0.0.1 with the app's cloud code.
const express = require('express');
const { ParseServer } = require('parse-server');

const port = process.env.PORT || 1337;
const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/anycopy',
  appId: process.env.APP_ID || 'anycopy',
  // The app sends AppUtil.getStaticKey() as its client key.
  clientKey: process.env.CLIENT_KEY || 'PARSE_CLIENT_KEY_PLACEHOLDER',
  masterKey: process.env.MASTER_KEY || 'anycopy-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: `http://127.0.0.1:${port}/parse`,
  cloud: __dirname + '/cloud.js',
  allowClientClassCreation: true,
};

(async () => {
  const api = new ParseServer(config);
  await api.start();
  const app = express();
  app.use('/parse', api.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server up on ${config.serverURL}`));
})();
