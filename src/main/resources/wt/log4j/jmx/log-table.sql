-- Log tables written by wt.log4j.jmx.AsyncJDBCAppender and wt.servlet.JDBCRequestAppender.
-- The appenders create no table: create it first, named as the appender's LogTable property
-- (default: the appender's name), in its Schema if one is set.
-- Only columns found in the table get values, so any column may be left out. Item names map to
-- columns with '.' replaced by '_': MDC key "user" -> LE_MDC_user, DynamicMBean attribute
-- "Parameters.q" -> Parameters_q (with the appender's AttributeItemNamePrefix in front, if set).
-- Runs as is on H2 and PostgreSQL. MariaDB/MySQL: use datetime(3) for timestamp and longblob for bytea.

create table applog (
  JVM_Id            varchar(200),
  JVM_StartTime     timestamp,
  LE_Id             varchar(100),
  LE_Id_SeqNum      bigint,
  LE_Timestamp      timestamp,
  LE_LoggerName     varchar(255),
  LE_Level          varchar(10),
  LE_ThreadName     varchar(255),
  LE_ThreadId       bigint,
  LE_Message        varchar(4000),
  LE_ThrowableClass varchar(255),
  LE_Throwable      bytea,         -- flag byte (0 UTF-8, 1 gzip) + text; read with AsyncJDBCAppender.getStringFromBlob
  LE_NDC            varchar(255),
  LE_MDC_user       varchar(100)
);

create index applog_ts on applog (LE_Timestamp);  -- used by purge(days)

-- JDBCRequestAppender (on the logger wt.servlet.ServletRequestMonitor.requestMBean.finish): the same
-- columns plus one per Request attribute logged (DynamicMBeanAttrsToInclude) and one per entry of
-- ParametersToInclude (Parameters_<name>), HeadersToInclude (Headers_<name>) and CookiesToInclude
-- (Cookies_<name>).
create table requestlog (
  JVM_Id            varchar(200),
  JVM_StartTime     timestamp,
  LE_Id             varchar(100),
  LE_Id_SeqNum      bigint,
  LE_Timestamp      timestamp,
  LE_LoggerName     varchar(255),
  LE_Level          varchar(10),
  LE_ThreadName     varchar(255),
  LE_ThreadId       bigint,
  LE_Message        varchar(4000),
  LE_ThrowableClass varchar(255),
  LE_Throwable      bytea,
  LE_NDC            varchar(255),
  LE_MDC_user       varchar(100),
  Id                varchar(100),
  RemoteUser        varchar(255),
  RemoteAddr        varchar(100),
  RequestURI        varchar(2000),
  QueryString       varchar(4000),
  Method            varchar(20),
  StatusCode        integer,
  ElapsedSeconds    double precision,
  Parameters_action varchar(255),
  Cookies_JSESSIONID varchar(255)
);

create index requestlog_ts on requestlog (LE_Timestamp);
