// Cloud code of the app's Parse backend stand-in: only the functions and triggers the app calls.

const crypto = require('crypto');

// Note quota a new user gets (ParseUser "size"); AppPreferences.canAddNote compares it with the
// local note count.
const NOTE_QUOTA = 1000;

Parse.Cloud.beforeSave(Parse.User, (request) => {
  if (!request.original && request.object.get('size') === undefined) {
    request.object.set('size', NOTE_QUOTA);
  }
});

// A new user also gets its own invite code, the end of the deep link MainActivity shares. It is
// given once the user is saved, so the sign-up's reply lacks it: DaoUtil.initWelcomeNotes skips the
// welcome notes of a user who has a code, and the first install still makes them. The app sees the
// code when it loads its user again (a sign-in, or the refresh a push makes).
Parse.Cloud.afterSave(Parse.User, async (request) => {
  if (!request.original && !request.object.get('inviteCode')) {
    const user = Parse.User.createWithoutData(request.object.id);
    user.set('inviteCode', crypto.randomBytes(4).toString('hex'));
    await user.save(null, { useMasterKey: true });
  }
});

async function userInstallations(user, deviceId) {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('user', user);
  if (deviceId !== undefined) query.equalTo('deviceId', deviceId);
  return query.find({ useMasterKey: true });
}

async function setStatus(request, status) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  const installations = await userInstallations(request.user, request.params.deviceId);
  if (installations.length === 0) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no such device');
  for (const installation of installations) installation.set('status', status);
  await Parse.Object.saveAll(installations, { useMasterKey: true });
  return installations[0].get('model') || request.params.model;
}

// The device list (DeviceLoader): clients may not query _Installation themselves.
Parse.Cloud.define('listParseInstallations', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  return userInstallations(request.user);
});

// DeviceListFragment: asks another device to erase itself; it reads status -3 on its next start.
Parse.Cloud.define('initRemoveParseInstallation', (request) => setStatus(request, request.params.status || -3));

// AppUtil.eraseRemoteDevice / eraseAccount: the erased device marks its installation removed.
Parse.Cloud.define('doRemoveParseInstallation', async (request) => {
  await setStatus(request, -7);
  return 'success';
});

Parse.Cloud.define('notifyParseInstallationRemoved', async (request) => {
  await setStatus(request, -7);
  return 'success';
});
