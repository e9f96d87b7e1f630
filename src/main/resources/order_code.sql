create table order_code (
	name varchar(100) not null primary key,
	current bigint not null
);
