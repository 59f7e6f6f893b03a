-- Players join rooms with their own passwords, so the creator's one must not lock the room.
module:hook("muc-room-pre-create", function(event)
	event.room:set_password(nil);
end, -2);
