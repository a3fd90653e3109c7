-- Rows for the example: 40 bills dated over three months, two entry rows each.
drop table if exists t_demo_bill_entry;
drop table if exists t_demo_bill;
create table t_demo_bill (fid bigint primary key, fbillno varchar(50), fbizdate timestamp, famount decimal(19,2));
create table t_demo_bill_entry (fentryid bigint primary key, fid bigint not null, fqty decimal(19,2));
insert into t_demo_bill select 1000 + i, 'BILL-' || i, timestamp '2026-01-01' + (i * 2) * interval '1 day', i * 10
    from generate_series(1, 40) i;
insert into t_demo_bill_entry select 100000 + i * 10 + j, 1000 + i, j from generate_series(1, 40) i, generate_series(1, 2) j;
