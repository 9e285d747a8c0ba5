-- The legacy PostgreSQL room_t that ImportPostgres and PrintAllRoomsPostgres read: in this
-- old layout an exit 0 was unexplored and -1 none, and y ran the other way.
drop table if exists room_t;
create table room_t (
	roomid integer primary key,
	name text, description text, notes text, terrain text, overlays text,
	exit_n integer, exit_s integer, exit_e integer, exit_w integer, exit_u integer, exit_d integer,
	exit_n_door text, exit_s_door text, exit_e_door text, exit_w_door text, exit_u_door text, exit_d_door text,
	x integer, y integer, z integer
);
insert into room_t values
	(12, 'The Forest Edge', 'Tall oaks rise to the north.', '', 'f', '',
	 -1, 7, -1, -1, -1, -1, '', '', '', '', '', '', 10000, 10002, 10000),
	(5, 'The Town Square', 'The cobbled square is busy with traders.', 'fountain', '#', 'shop',
	 7, -1, 0, -1, -1, -1, '', 'gate', '', '', '', '', 10000, 10000, 10000),
	(7, 'The North Road', 'A dusty road leads north out of town.', '', '+', '',
	 12, 5, -1, -1, -1, -1, '', '', '', '', '', '', 10000, 10001, 10000);
