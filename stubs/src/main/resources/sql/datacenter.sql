-- Host stand-in sample data (made up) for the host platform's data center: the tables the
-- data-center plug-ins read. HostDb runs it once on a new database, before sql/entity.sql.

-- route "dmo" (schema public)
CREATE TABLE public.sales_order (
    id         bigint PRIMARY KEY,
    billno     varchar(30) NOT NULL,
    customer   varchar(100),
    amount     numeric(18, 2),
    qty        integer,
    created_at timestamp,
    approved   boolean,
    remark     varchar(200)
);
INSERT INTO public.sales_order (id, billno, customer, amount, qty, created_at, approved, remark) VALUES
    (1, 'SO-0001', '华东贸易有限公司', 1250.00, 10, '2024-01-05 09:30:00', true, '首单'),
    (2, 'SO-0002', 'Northwind Traders', 980.50, 4, '2024-01-12 14:05:00', false, NULL),
    (3, 'SO-0003', '西南电子科技', 15600.00, 120, '2024-02-01 10:00:00', true, '年度框架协议'),
    (4, 'SO-0004', 'Northwind Traders', 45.90, 1, '2024-02-14 16:45:30', true, NULL),
    (5, 'SO-0005', '北方机械制造厂', 7320.25, 35, '2024-03-03 08:15:00', false, '待信用审核'),
    (6, 'SO-0006', '华东贸易有限公司', 2210.00, 18, '2024-03-20 11:20:00', true, 'urgent'),
    (7, 'SO-0007', 'Contoso Ltd', 399.99, 3, '2024-04-02 13:00:00', false, NULL);

-- third apps that call the plug-ins (read through the ORM as entity third_app)
CREATE TABLE public.third_app (
    id     bigint PRIMARY KEY,
    number varchar(50) NOT NULL
);
INSERT INTO public.third_app (id, number) VALUES
    (100, 'DATA_CLOUD'),
    (200, 'OTHER_APP');

-- route "dmo_ods" (schema ods)
CREATE SCHEMA ods;
CREATE TABLE ods.customer (
    id        bigint PRIMARY KEY,
    name      varchar(100) NOT NULL,
    city      varchar(50),
    joined_on date
);
INSERT INTO ods.customer (id, name, city, joined_on) VALUES
    (1, '华东贸易有限公司', '上海', '2019-06-01'),
    (2, 'Northwind Traders', 'Seattle', '2020-11-15'),
    (3, '西南电子科技', '成都', NULL),
    (4, 'Contoso Ltd', NULL, '2023-02-28');
