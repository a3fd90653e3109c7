-- Tables of the sharding task module, all on route "base". Enum values are stored as their keys.
create table if not exists t_cbs_shard_config (
    fid bigserial primary key,
    fentitynumber varchar(100) not null,
    fstrategy varchar(100),
    fstrategyparams text,
    fshardingfields varchar(500),
    fconfigstatus varchar(10) not null default '0',
    frwmark varchar(100)
);
create table if not exists t_cbs_shard_task (
    fid bigserial primary key,
    ftaskid bigint not null default 0,
    fentitynumber varchar(100) not null,
    fconfigid bigint not null default 0,
    ftasktype varchar(30) not null,
    ftasknode varchar(30) not null default 'clustertblock',
    ftaskstatus varchar(10) not null default '0',
    fwarningnode varchar(30),
    fprogresssign text,
    ftotalrecord bigint not null default 0,
    fmovingrecord bigint not null default 0,
    fexecnode varchar(100),
    fexechost varchar(100),
    ftriggername varchar(100),
    fcreatetime timestamp not null default now()
);
create table if not exists t_cbs_shard_progress (
    fid bigserial primary key,
    ftaskid bigint not null,
    fentitynumber varchar(100),
    fshardtable varchar(100),
    fshardindex bigint,
    fshardtotalrecord bigint not null default 0,
    foriginal_route varchar(50),
    ftarget_route varchar(50),
    fstatus varchar(10) not null default '0',
    fprogresssign text
);
create table if not exists t_cbs_shard_split_task (
    fid bigserial primary key,
    ftaskid bigint not null,
    fentitynumber varchar(100),
    fremark varchar(100),
    fheadpk varchar(100),
    ftailpk varchar(100),
    ftotalcount bigint not null default 0,
    fnum int not null default 0,
    fstatus varchar(10) not null default '0',
    fprogresssign text
);
create table if not exists t_cbs_shard_archi (
    fid bigserial primary key,
    fconfigid bigint not null,
    fentitynumber varchar(100) not null,
    fversion bigint not null default 0,
    fstatus varchar(10) not null default '0',
    frwmark varchar(100)
);
create table if not exists t_cbs_shard_archi_route (
    fid bigserial primary key,
    fversion bigint not null default 0,
    farchiconfigid bigint not null default 0,
    fentitynumber varchar(100) not null,
    findex bigint not null,
    foriginaltable varchar(100),
    fshardtable varchar(100),
    foriginal_route varchar(50),
    ftarget_route varchar(50),
    fstatus varchar(10),
    farchivefield varchar(100)
);
create table if not exists t_cbs_shard_archi_kanban (
    fid bigserial primary key,
    fentitynumber varchar(100) not null,
    fconfigid bigint not null,
    farchiid bigint not null,
    fmodifytime timestamp not null default now()
);
create table if not exists t_cbs_shard_fastindex (
    fid bigserial primary key,
    fconfigid bigint not null,
    fentitynumber varchar(100) not null,
    ffastindex varchar(500),
    flastfastindex varchar(500),
    fstatus varchar(10) not null default '0',
    frwmark varchar(100)
);
create table if not exists t_cbs_shard_oplog (
    fid bigserial primary key,
    ftaskid bigint not null,
    fentitynumber varchar(100),
    ftype varchar(200),
    fmessage text,
    fcreatetime timestamp not null default now()
);
