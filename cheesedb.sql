-- Schema of the proxy's Derby database. Create it with (from the project root):
--   java -cp "target/lib/*" org.apache.derby.tools.ij cheesedb.sql
connect 'jdbc:derby:cheesedb;create=true';

create table user_t (
	userid      varchar(64) not null primary key,
	password    varchar(255) default '',
	permissions varchar(64) default '',
	preferences varchar(64) default '',
	x           integer default 10000,
	y           integer default 10000,
	z           integer default 10000,
	roomid      integer default 0,
	hit_curr    integer default 0,
	hit_max     integer default 0,
	mana_curr   integer default 0,
	mana_max    integer default 0,
	move_curr   integer default 0,
	move_max    integer default 0,
	online      integer default 0,
	future      varchar(4000) default ''
);

create table room_t (
	roomid   integer not null generated always as identity primary key,
	name     varchar(255) default '',
	edesc    varchar(8000) default '',
	notes    varchar(4000) default '',
	terrain  varchar(8) default '',
	overlays varchar(1000) default '',
	userid   varchar(64) default '',
	mtime    bigint default 0,
	x        integer default 0,
	y        integer default 0,
	z        integer default 0,
	exit_n   integer default 0,
	exit_s   integer default 0,
	exit_e   integer default 0,
	exit_w   integer default 0,
	exit_u   integer default 0,
	exit_d   integer default 0,
	door_n   varchar(255) default '',
	door_s   varchar(255) default '',
	door_e   varchar(255) default '',
	door_w   varchar(255) default '',
	door_u   varchar(255) default '',
	door_d   varchar(255) default ''
);

insert into user_t (userid, password, permissions) values ('default', '', 'A');

disconnect;
exit;
